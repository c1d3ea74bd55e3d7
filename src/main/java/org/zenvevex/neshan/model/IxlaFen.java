/*
 * Holds the grave search form values, fixed at construction and returned by plain getters. Only
 * the two burial dates are changed on the way out: formatDate pads them on each call, and nothing
 * is cached.
 */
package org.zenvevex.neshan.model;

/**
 * The grave search form: names, the burial date range (Persian yyyy/mm/dd) and the place fields
 * (first, last, part, row, number).
 */
public class IxlaFen {
    private final String firstName, lastName, fatherName, dafnDateFrom, dafnDateTo;
    private final String first, last, part, row, number;

    public IxlaFen(String firstName, String lastName, String fatherName, String dafnDateFrom, String dafnDateTo,
                   String first, String last, String part, String row, String number) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fatherName = fatherName;
        this.dafnDateFrom = dafnDateFrom;
        this.dafnDateTo = dafnDateTo;
        this.first = first;
        this.last = last;
        this.part = part;
        this.row = row;
        this.number = number;
    }

    /** A yyyy/m/d date with month and day padded to two digits: 1350/1/1 gives 1350/01/01. */
    private static String formatDate(String date) {
        // A null date becomes an empty string, so callers never get null from the formatted
        // getters.
        if (date == null)
            return "";
        String[] parts = date.trim().split("/");
        // split drops trailing empty parts, so "1350/1/" gives two parts and comes back trimmed
        // but unpadded, like any other input without exactly three parts.
        if (parts.length != 3)
            return date.trim();
        // Only parts shorter than two characters are padded, so an empty middle part becomes "0":
        // "1350//5" gives 1350/0/05. The year part is never changed.
        return parts[0] + "/" + (parts[1].length() < 2 ? "0" + parts[1] : parts[1]) + "/" + (parts[2].length() < 2 ? "0" + parts[2] : parts[2]);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFormattedDafnDateFrom() {
        return formatDate(dafnDateFrom);
    }

    public String getFormattedDafnDateTo() {
        return formatDate(dafnDateTo);
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }

    public String getPart() {
        return part;
    }

    public String getRow() {
        return row;
    }

    public String getNumber() {
        return number;
    }
}
