package com.velbevik.view.component.police;

public class TextViewKelsonRegular extends android.widget.TextView
{
}
