package com.velbevik.view.component;

public class StarsRatingBarWithToggleButton extends android.widget.LinearLayout
{
}
