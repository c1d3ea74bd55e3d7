/*
 * Describes one step of a guide: the id of the view to highlight, title and description text, the
 * highlight shape and its radius, four integer adjustment values and an optional
 * SpotlightListener. Three constructors cover three cases: the required fields alone, those fields
 * plus a float radius, and those fields plus the two organizer values and an int radius. Anything
 * not passed keeps its field default and can be set later through the setters, each of which
 * returns this so calls chain.
 */
package org.zenvevex.neshan.tools.guide.models;

import app.spotlight.SpotlightListener;
import app.spotlight.Spotlight;

public class GuideStepModel {

    /**
     * The two highlight outlines; the radius field is stored whichever shape is chosen.
     */
    public enum SHAPE_TYPE {
        Circle,
        RoundedRectangle
    }

    public String title;
    public String description;
    public SHAPE_TYPE shape_type;
    /**
     * Kept by the four-argument constructor and by any step that never sets a radius.
     */
    public float radius = 25f;
    /**
     * These four values start at zero unless a constructor or setter supplies them; only the
     * seven-argument constructor sets two of them.
     */
    public int width_organizer = 0 ;
    public int height_organizer = 0 ;
    public int horizontal_position_fixer = 0 ;
    public int vertical_position_fixer = 0;
    /**
     * Every constructor takes this as its first argument.
     */
    public int view_id;
    /**
     * Null unless set through setOnChangeListener, since no constructor takes it.
     */
    public SpotlightListener<Spotlight> onChangeListener = null;

    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
    }

    public String getDescription() {
        return description;
    }

    public int getHeight_organizer() {
        return height_organizer;
    }

    public int getHorizontal_position_fixer() {
        return horizontal_position_fixer;
    }

    public SpotlightListener<Spotlight> getOnChangeListener() {
        return onChangeListener;
    }

    public float getRadius() {
        return radius;
    }

    public SHAPE_TYPE getShape_type() {
        return shape_type;
    }

    public String getTitle() {
        return title;
    }

    public int getVertical_position_fixer() {
        return vertical_position_fixer;
    }

    public int getView_id() {
        return view_id;
    }

    public int getWidth_organizer() {
        return width_organizer;
    }

    public GuideStepModel setDescription(String description) {
        this.description = description;
        return this ;
    }

    public GuideStepModel setHeight_organizer(int height_organizer) {
        this.height_organizer = height_organizer;
        return this ;
    }

    public GuideStepModel setHorizontal_position_fixer(int horizontal_position_fixer) {
        this.horizontal_position_fixer = horizontal_position_fixer;
        return this ;
    }

    public GuideStepModel setOnChangeListener(SpotlightListener<Spotlight> onChangeListener) {
        this.onChangeListener = onChangeListener;
        return this ;
    }

    public GuideStepModel setRadius(float radius) {
        this.radius = radius;
        return this ;
    }

    public GuideStepModel setShape_type(SHAPE_TYPE shape_type) {
        this.shape_type = shape_type;
        return this ;
    }

    public GuideStepModel setTitle(String title) {
        this.title = title;
        return this ;
    }

    public GuideStepModel setVertical_position_fixer(int vertical_position_fixer) {
        this.vertical_position_fixer = vertical_position_fixer;
        return this ;
    }

    public GuideStepModel setView_id(int view_id) {
        this.view_id = view_id;
        return this ;
    }

    public GuideStepModel setWidth_organizer(int width_organizer) {
        this.width_organizer = width_organizer;
        return this ;
    }

    /**
     * Same as the four-argument constructor, but it also replaces the default radius of 25.
     */
    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type, float radius) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
        this.radius = radius;
    }

    /**
     * Takes radius as an int, which widens into the float field, so passing 30 stores 30.0f. A
     * call with a float radius such as 30f and no organizer values picks the five-argument
     * constructor instead.
     */
    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type, int width_organizer, int height_organizer, int radius) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
        this.width_organizer = width_organizer;
        this.height_organizer = height_organizer;
        this.radius = radius;
    }
}
