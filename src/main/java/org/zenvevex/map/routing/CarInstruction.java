/*
 * Turns one car-route step into a Persian sentence with HTML markup, for display. The constructor
 * parses the step type and translates the compass code and roundabout exit number through two
 * static lookup tables. toString then picks a template by type and by whether the street name is
 * empty, and fills its **!1** and **!2** placeholders with the street name, compass direction or
 * exit ordinal.
 */
package org.zenvevex.map.routing;

import android.util.Log;

import java.util.HashMap;

public class CarInstruction implements IRouteInstruction {

    int type;
    String name;
    int arg2;
    int arg3;
    int arg4;
    String length;
    String directionName;
    int arg7;
    /**
     * Maps the eight compass abbreviations to Persian direction names; any other code looks up as
     * null.
     */
    static HashMap<String, String> map = new HashMap<String, String>();
    static {
        map.put("N", "شمال");
        map.put("NE", "شمال شرقی");
        map.put("E", "شرق");
        map.put("SE", "جنوب شرقی");
        map.put("S", "جنوب");
        map.put("SW", "جنوب غربی");
        map.put("W", "غرب");
        map.put("NW", "شمال غربی");
    }
    /**
     * Maps exit numbers "1" to "9" to Persian ordinal words for roundabout exits; any other key
     * gives null.
     */
    static HashMap<String, String> squareDirection;
    static {
        squareDirection = new HashMap<String, String>();
        squareDirection.put("1", "اول");
        squareDirection.put("2", "دوم");
        squareDirection.put("3", "سوم");
        squareDirection.put("4", "چهارم");
        squareDirection.put("5", "پنجم");
        squareDirection.put("6", "ششم");
        squareDirection.put("7", " هفتم");
        squareDirection.put("8", " هشتم");
        squareDirection.put("9", " نهم");

    }
    String square;
    /**
     * Templates for steps that have a street name, indexed directly by type from 0 to 15; entries
     * 0, 9 and 14 are empty, so those types render as empty text.
     */
    private String[] instruction_direction_name = {
            "",
            /* 1 */"در <font color='#6E0A0A'><b>**!1**</b></font> ادامه بدهید. ",
            /* 2 */"به سمت <font color='#6E0A0A'><b>**!1**</b></font>  به آرامی به راست بپیچید. ",
            /* 3 */"به سمت <font color='#6E0A0A'><b>**!1**</b></font> به راست بپیچید. ",
            /* 4 */"به سمت <font color='#6E0A0A'><b>**!1**</b></font> به راست بپیچید. ",
            /* 5 */"در <font color='#6E0A0A'><b>**!1**</b></font> دور بزنید .",
            /* 6 */"به سمت <font color='#6E0A0A'><b>**!1**</b></font> به آرامی به چپ بپیچید. ",
            /* 7 */"به سمت <font color='#6E0A0A'><b>**!1**</b></font> به چپ بپیچید. ",
            /*8*/"به سمت <font color='#6E0A0A'><b>**!1**</b></font> به چپ بپیچید .",
            /*9*/"",
            /*10*/"در جهت <font color='#6E0A0A'><b>**!2**</b></font> به سمت <font color='#6E0A0A'><b>**!1**</b></font> قرار بگیرید.",
            /*11*/"وارد میدان شوید و از خروجی <font color='#6E0A0A'><b>**!1**</b></font> به سمت <font color='#6E0A0A'><b>**!2**</b></font> خارج شوید.",
            /*12*/"از میدان خارج شوید.",
            /*13*/"در میدان بمانید .",
            /*14*/"",
            /*15*/"مقصد"

    };
    /**
     * Templates used when the name is empty, indexed by type like the named ones.
     */
    private String[] instruction_direction = {
            "",
            /* 1 */"ادامه بدهید.",
            /* 2 */"به آرامی به راست بپیچید.",
            /* 3 */"به راست بپیچید.",
            /* 4 */"به راست بپیچید .",
            /* 5 */"دور بزنید.",
            /* 6 */"به آرامی به چپ بپیچید .",
            /* 7 */"به چپ بپیچید .",
            /*8*/"به چپ بپیچید.",
            /*9*/"",
            /*10*/"در جهت <font color='#6E0A0A'><b>**!1**</b></font> قرار بگیرید.",
            /*11*/"وارد میدان شوید و از خروجی <font color='#6E0A0A'><b>**!1**</b></font> خارج شوید.",
            /*12*/"از میدان خارج شوید.",
            /*13*/" در میدان بمانید .",
            /*14*/"",
            /*15*/"مقصد"

    };

    /**
     * The first argument must be a decimal integer string, since Integer.valueOf throws
     * NumberFormatException otherwise. d and sq are stored only after translation, so
     * directionName and square hold Persian text or null rather than the raw codes. When sq is
     * null, square keeps its default of null.
     */
    public CarInstruction(String a, String name, int arg2, int arg3, int arg4, String length, String d, int arg7, String sq) {
        super();
        this.type = Integer.valueOf(a);
        Log.d("mm", String.valueOf(a));
        this.name = name;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.length = length;
        this.directionName = map.get(d);
        this.arg7 = arg7;
        if (sq != null) {
            this.square = squareDirection.get(sq);
        }

    }

    public String toString() {
        String res = "";
        // A plain continue step on an unnamed road yields an empty string, so no sentence is shown
        // for it.
        if (this.type == 1 && this.name.compareTo("") == 0) {
            res = "";
        } else {
            /* خیابان */
            String s_t = this.name;
            // Names that already contain one of these road-type words are used unchanged; any
            // other name gets the first word of the list prepended, e.g. "Azadi" becomes " خیابان
            // Azadi" before it fills a template.
            if (
                    s_t.indexOf("خیابان") == -1
                            && s_t.indexOf("بلوار") == -1
                            && s_t.indexOf("بزرگراه") == -1
                            && s_t.indexOf("میدان") == -1
                            && s_t.indexOf("چهاراه") == -1
                            && s_t.indexOf("فلکه") == -1
                            && s_t.indexOf("کندرو") == -1
                            && s_t.indexOf("رمپ") == -1
                            && s_t.indexOf("پل") == -1
                            && s_t.indexOf("خروجی") == -1
                            && s_t.indexOf("تونل") == -1
                            && s_t.indexOf("دوربرگردان") == -1
                            && s_t.indexOf("بن بست") == -1
                            && s_t.indexOf("کوچه") == -1
                    ) {
                s_t = " خیابان " + s_t;
            }
            // Type 11 is the roundabout exit step, the only one using the exit ordinal; type 10
            // uses the compass direction; all other types use only the street name.
            if (this.type != 11) {
                Log.v("a!=11", "a is :" + this.type);
                if (this.type != 10) {
                    if (this.name.compareTo("") != 0) {
                        Log.v("a!=10 && 1", "a is :" + this.type);
                        // For type 3 with a name, template 3 has its **!1** replaced by the
                        // prefixed street name; templates without a placeholder pass through
                        // unchanged.
                        String tmp = instruction_direction_name[this.type] + "";
                        res += tmp.replace("**!1**", s_t);
                    } else {
                        Log.v("a!=10 && 2", "a is :" + this.type);
                        res += instruction_direction[this.type];
                    }
                } else if (this.name.compareTo("") != 0) {
                    Log.v("a=10 && 3", "a is :" + this.type);
                    String tmp = instruction_direction_name[this.type] + "";
                    // directionName must be non-null here, since String.replace rejects a null
                    // replacement.
                    res += tmp.replace("**!1**", s_t).replace("**!2**", this.directionName);
                } else {
                    Log.v("a=10 && 4", "a is :" + this.type);
                    String tmp = instruction_direction[this.type] + "";
                    res += tmp
                            .replace("**!1**", this.directionName);
                }
            } else {
                // The named form needs both a street name and an exit ordinal: exit "2" onto a
                // named street puts the ordinal in **!1** and the street in **!2**. Otherwise only
                // the ordinal is filled. square must be set here, so the step needs a ninth
                // element from 1 to 9.
                if (this.name.compareTo("") != 0 && this.square.compareTo("") != 0) {
                    Log.v(" 5", "a is :" + this.type);
                    String tmp = instruction_direction_name[this.type] + "";
                    res += tmp
                            .replace("**!1**", this.square)
                            .replace("**!2**", s_t);
                } else {
                    Log.v("a=10 && 6", "a is :" + this.type);
                    String tmp = instruction_direction[this.type] + "";
                    res += tmp
                            .replace("**!1**", this.square);
                }
            }
        }

        return res;
    }

    /**
     * Always -1 for car steps.
     */
    @Override
    public int getImage() {
        return -1;
    }

}
