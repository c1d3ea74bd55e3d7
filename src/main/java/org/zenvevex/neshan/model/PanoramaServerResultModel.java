/*
 * Parses a panorama server JSON reply into one feature, a list of features and a provider name.
 */
package org.zenvevex.neshan.model;

import java.util.List;

import org.json.JSONObject;

public class PanoramaServerResultModel {
    public PanoramaFeatureModel feature;
    public List<PanoramaFeatureModel> features;
    public String panoProvider;

    /**
     * Reads the "Feature", "Features" and "PanoProvider" keys as strings and hands the first two
     * to PanoramaFeatureModel's parsers. A missing key or malformed JSON throws, and the exception
     * is rethrown unchanged, so callers receive the checked JSONException even though it is not
     * declared.
     */
    public static PanoramaServerResultModel pars(String ser){
        try {
            JSONObject json=new JSONObject(ser);
            PanoramaServerResultModel base=new PanoramaServerResultModel();
            base.feature=PanoramaFeatureModel.pars(json.getString("Feature"));
            base.features=PanoramaFeatureModel.parsArray(json.getString("Features"));
            base.panoProvider=json.getString("PanoProvider");
            return base;
        }catch (Exception e){
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return "PanoramaServerResultModel{" +
                "feature=" + feature +
                ", features=" + features +
                ", panoProvider='" + panoProvider + '\'' +
                '}';
    }

    // Rethrows the original exception, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
