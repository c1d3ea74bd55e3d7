/*
 * Unchecked exception that carries only a message string.
 */
package app.triangulation.sweep;

public class SweepException extends RuntimeException {
    public SweepException( String msg ) {
        super( msg );
    }
}
