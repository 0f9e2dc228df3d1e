/*
 * Holds one group's remembered settings as fifteen strings: three that name the row and twelve
 * control values. One constructor takes every value; the short one supplies the twelve control
 * defaults and delegates to it. Getters and setters read and write single fields with no parsing
 * or checks.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB;

import android.support.annotation.NonNull;

/**
 * One row of the tag table: the last values chosen for a group. Every value is a string that
 * parses as an Int; levels and set points are slider steps.
 */
public class TagGroup {
    /**
     * Neither constructor defaults panelMac, name or tag_id; callers must always supply them.
     */
    @NonNull private String panelMac;
    @NonNull private String name;
    @NonNull private String tag_id;
    /**
     * Starts at step "10", the same as hue_bright.
     */
    @NonNull private String dimmer;
    @NonNull private String hue_bright;
    @NonNull private String hue_sat;
    @NonNull private String hue_hue;
    @NonNull private String hue_color;
    @NonNull private String shutter;
    @NonNull private String radiator;
    @NonNull private String thermostat_mode;
    @NonNull private String thermostat_cool;
    @NonNull private String thermostat_heat;
    /**
     * The away set points default to the home steps, cool 13 and heat 11, so home and away match
     * until one is changed.
     */
    @NonNull private String thermostat_cool_away;
    @NonNull private String thermostat_heat_away;

    /**
     * Assigns each argument to the field of the same name unchanged. All parameters are Strings,
     * so swapping two positional arguments still compiles but stores values in the wrong settings.
     */
    public TagGroup(@NonNull String panelMac, @NonNull String name, @NonNull String tag_id, @NonNull String dimmer, @NonNull String hue_bright, @NonNull String hue_sat, @NonNull String hue_hue, @NonNull String hue_color, @NonNull String shutter, @NonNull String radiator, @NonNull String thermostat_mode, @NonNull String thermostat_cool, @NonNull String thermostat_heat, @NonNull String thermostat_cool_away, @NonNull String thermostat_heat_away) {
        this.panelMac = panelMac;
        this.name = name;
        this.tag_id = tag_id;
        this.dimmer = dimmer;
        this.hue_bright = hue_bright;
        this.hue_sat = hue_sat;
        this.hue_hue = hue_hue;
        this.hue_color = hue_color;
        this.shutter = shutter;
        this.radiator = radiator;
        this.thermostat_mode = thermostat_mode;
        this.thermostat_cool = thermostat_cool;
        this.thermostat_heat = thermostat_heat;
        this.thermostat_cool_away = thermostat_cool_away;
        this.thermostat_heat_away = thermostat_heat_away;
    }

    /**
     * A new row with the defaults: full dimmer and hue brightness, no colour, shutter closed,
     * radiator 20 °C, thermostat auto with cool 24 °C and heat 20 °C (in °F the same steps).
     */
    public TagGroup(@NonNull String panelMac, @NonNull String name, @NonNull String tag_id) {
        // Positional trace: the 4th argument "10" is dimmer, the 10th "30" is radiator, the 11th
        // "0" is thermostat_mode, and the 12th "13" is thermostat_cool.
        this(panelMac, name, tag_id, "10", "10", "0", "0", "0", "0", "30", "0", "13", "11", "13", "11");
    }

    /**
     * Returned as stored; readers parse it themselves.
     */
    @NonNull
    public String getPanelMac() {
        return panelMac;
    }

    public void setPanelMac(@NonNull String panelMac) {
        this.panelMac = panelMac;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(@NonNull String tag_id) {
        this.tag_id = tag_id;
    }

    @NonNull
    public String getDimmer() {
        return dimmer;
    }

    public void setDimmer(@NonNull String dimmer) {
        this.dimmer = dimmer;
    }

    @NonNull
    public String getHue_bright() {
        return hue_bright;
    }

    public void setHue_bright(@NonNull String hue_bright) {
        this.hue_bright = hue_bright;
    }

    @NonNull
    public String getHue_sat() {
        return hue_sat;
    }

    public void setHue_sat(@NonNull String hue_sat) {
        this.hue_sat = hue_sat;
    }

    @NonNull
    public String getHue_hue() {
        return hue_hue;
    }

    public void setHue_hue(@NonNull String hue_hue) {
        this.hue_hue = hue_hue;
    }

    @NonNull
    public String getHue_color() {
        return hue_color;
    }

    public void setHue_color(@NonNull String hue_color) {
        this.hue_color = hue_color;
    }

    @NonNull
    public String getShutter() {
        return shutter;
    }

    /**
     * Stores the text as given; a value that does not parse as an Int only fails when a reader
     * calls toInt on it.
     */
    public void setShutter(@NonNull String shutter) {
        this.shutter = shutter;
    }

    @NonNull
    public String getRadiator() {
        return radiator;
    }

    public void setRadiator(@NonNull String radiator) {
        this.radiator = radiator;
    }

    @NonNull
    public String getThermostat_mode() {
        return thermostat_mode;
    }

    public void setThermostat_mode(@NonNull String thermostat_mode) {
        this.thermostat_mode = thermostat_mode;
    }

    @NonNull
    public String getThermostat_cool() {
        return thermostat_cool;
    }

    public void setThermostat_cool(@NonNull String thermostat_cool) {
        this.thermostat_cool = thermostat_cool;
    }

    @NonNull
    public String getThermostat_heat() {
        return thermostat_heat;
    }

    public void setThermostat_heat(@NonNull String thermostat_heat) {
        this.thermostat_heat = thermostat_heat;
    }

    @NonNull
    public String getThermostat_cool_away() {
        return thermostat_cool_away;
    }

    public void setThermostat_cool_away(@NonNull String thermostat_cool_away) {
        this.thermostat_cool_away = thermostat_cool_away;
    }

    @NonNull
    public String getThermostat_heat_away() {
        return thermostat_heat_away;
    }

    public void setThermostat_heat_away(@NonNull String thermostat_heat_away) {
        this.thermostat_heat_away = thermostat_heat_away;
    }
}
