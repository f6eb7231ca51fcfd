package com.velbevik.view.fragment.dialog;

/** The base of the full-screen nearby dialogs; everything comes from BaseDialogFragment. */
public class BaseDialogFragment2 extends BaseDialogFragment
{
}
