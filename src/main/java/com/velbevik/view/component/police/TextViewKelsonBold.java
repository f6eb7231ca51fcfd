package com.velbevik.view.component.police;

public class TextViewKelsonBold extends android.widget.TextView
{
}
