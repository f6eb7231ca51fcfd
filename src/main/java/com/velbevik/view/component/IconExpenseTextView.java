package com.velbevik.view.component;

public class IconExpenseTextView extends android.widget.TextView
{
}
