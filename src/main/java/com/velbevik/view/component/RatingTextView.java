package com.velbevik.view.component;

public class RatingTextView extends android.widget.TextView
{
}
