package com.velbevik.view.component;

public class EditTextAutoCompleteTVMtrip extends android.widget.AutoCompleteTextView
{
}
