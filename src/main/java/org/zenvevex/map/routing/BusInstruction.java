/*
 * Holds one leg of a transit route (mode, line, count, start and end names) and turns it into a
 * Persian instruction sentence with HTML markup through toString, plus an icon id through
 * getImage. The count is the number of stations passed for bus, metro and BRT legs and the
 * distance in metres for walking legs, which toString rounds to the nearest hundred. The icon id
 * stays 0 until setImage is called, and getImage then falls back to the walk icon from the shared
 * Factory drawable config.
 */
package org.zenvevex.map.routing;

import org.zenvevex.neshan.Factory;

public class BusInstruction implements  IRouteInstruction {

    private BusType type ;
    private String lineNumber;
    /**
     * Number of stations passed for transit legs, or walking distance in metres for WALK legs.
     */
    private int len;
    private String start;
    private String end;
    /**
     * Zero means no icon was set, which getImage treats as a request for the walk icon.
     */
    private int img=0;
    public BusInstruction(BusType type,String lineNumber,int len,String start,String end) {
        this.type=type;
        this.lineNumber=lineNumber;
        this.len=len;
        this.start=start;
        this.end=end;
    }

    public void setImage(int imageId) {
        img=imageId;
    }

    private String colorStationName(String name){
        return "<font color='#6E0A0A'><b>"+name+"</b></font>";
    }
    private String colorLineName(String name){
        return "<font color='#6E0A0A'><b>"+name+"</b></font>";
    }

    private String colorLen(int l){
        return "<font color='#6E0A0A'><b>"+String.valueOf(l)+"</b></font>";
    }

    @Override
    public String toString() {
        // Stays null only if no case matches.
        String ret=null;
        switch (type){
            case BUS:

                ret= " در ایستگاه  "+colorStationName(start)+" سوار اتوبوس خط "+colorLineName(lineNumber)+" شده و پس از گذشت "+colorLen(len)+" ایستگاه در ایستگاه "+colorStationName(end)+" از اتوبوس پیاده شوید .";
                break;
            case METRO:

                ret= " در ایستگاه "+colorStationName(start)+" سوار متروی خط "+colorLineName(lineNumber)+" شده و پس از گذشت"+colorLen(len)+"  ایستگاه در ایستگاه "+colorStationName(end)+"از مترو پیاده شوید.";
                break;
            case BRT:

                ret ="  در ایستگاه "+colorStationName(start)+" خط BRT سوار "+colorLineName(lineNumber)+" شده و پس از گذشت "+colorLen(len)+" ایستگاه در ایستگاه "+colorStationName(end)+"پیاده شوید BRT از .";

                break;

            case WALK:
                // Rounds half up to hundreds, e.g. 149 gives 199/100*100 = 100 and 150 gives 200;
                // the field itself is overwritten, but a second call leaves it unchanged because a
                // multiple of 100 rounds to itself.
                len=((len+50)/100)*100;
                // An end name containing the word for destination is printed alone, while any
                // other end is printed as a station.
                if(end.contains("مقصد")){
                    ret = " حدود "+colorLen(len)+"  متر به سمت  "+colorStationName(end)+" پیاده روی کنید.";
                }else{
                    ret = " حدود "+colorLen(len)+"  متر به سمت ایستگاه "+colorStationName(end)+" پیاده روی کنید.";
                }
                break;

            default:
                break;
        }
        return ret;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public BusType getType() {
        return type;
    }

    public void setType(BusType type) {
        this.type = type;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    @Override
    public int getImage() {
        // WALK legs built by BusRoutingResults never get setImage, so they always reach this
        // fallback.
        return (img !=0)? img : Factory.getInstance(null).getDrawableConfig().getWalkIconId();
    }
}
