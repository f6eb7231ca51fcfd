package com.velbevik.view.component;

public class IconTextView extends android.widget.TextView
{
}
