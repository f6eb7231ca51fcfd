package com.velbevik.view.component;

public class CircleIconTextView extends android.widget.TextView
{
}
