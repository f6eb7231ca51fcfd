package com.velbevik.view.component;

public class AddRemoveButtonTextView extends android.widget.TextView
{
}
