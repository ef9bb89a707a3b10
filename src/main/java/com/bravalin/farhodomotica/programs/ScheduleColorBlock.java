/*
 * Pairs a ScheduleBlock with the views that draw it: a coloured image, a legend layout and its
 * text. The id, module type and defined flag are not stored here but read from and written to the
 * wrapped block, so the views and the block share one state. setDefined also shows or hides the
 * image and legend to match the flag.
 */
package com.bravalin.farhodomotica.programs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Contains a ScheduleBlock which stores the start and the finish time of a certain
 * instruction to achieve a programmed module's functionality.
 */
public class ScheduleColorBlock implements Serializable {
    private static final long serialVersionUID = 2L;
    public ScheduleBlock scheduleBlock; //block of the day's program
    private ImageView colorImageView;
    private LinearLayout legend;
    private TextView legendText;

    public ScheduleColorBlock(ScheduleBlock schedule,
                              ImageView img,
                              LinearLayout legend,
                              TextView tv) {
        this.scheduleBlock = schedule;
        this.colorImageView = img;
        this.legend = legend;
        this.legendText = tv;
    }

    /*** scheduleBlock ***/

    public ScheduleBlock getScheduleBlock() {
        return scheduleBlock;
    }

    public void setScheduleBlock(ScheduleBlock scheduleBlock) {
        this.scheduleBlock = scheduleBlock;
    }

    /*** colorImageView ***/

    public ImageView getColorImageView() {
        return colorImageView;
    }

    public void setColorImageView(ImageView colorImageView) {
        this.colorImageView = colorImageView;
    }

    /*** legend ***/
    public LinearLayout getLegend() {
        return legend;
    }

    public void setLegend(LinearLayout legend) {
        this.legend = legend;
    }

    /*** legendText ***/
    public TextView getLegendText() {
        return legendText;
    }

    public void setLegendText(TextView legendText) {
        this.legendText = legendText;
    }

    /*** ID ***/
    public int getId() {
        // Delegates to the wrapped block, so this and the other delegating accessors need
        // scheduleBlock to be non-null.
        return scheduleBlock.getId();
    }

    public void setId(int Id) {
        scheduleBlock.setId(Id);
    }

    /*** ModuleType ***/
    public int getModuleType() {
        return this.scheduleBlock.getModuleType();
    }

    public void setModuleType(int moduleType) {
        this.scheduleBlock.setModuleType(moduleType);
    }

    /*** isDefined ***/
    public boolean isDefined() {
        return this.scheduleBlock.isDefined();
    }

    /**
     * The flag and the visibility change together. INVISIBLE rather than GONE keeps the views'
     * layout space, so hiding one block does not shift its neighbours.
     */
    public void setDefined(boolean defined) {
        this.scheduleBlock.setDefined(defined);
        if (defined)
            setBlockVisibility(View.VISIBLE);
        else
            setBlockVisibility(View.INVISIBLE);
    }

    /**
     * Only the image and the legend layout are toggled; legendText is not changed directly here.
     */
    private void setBlockVisibility(int visibility) {
        this.colorImageView.setVisibility(visibility);
        this.legend.setVisibility(visibility);
    }

}
