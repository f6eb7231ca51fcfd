package com.velbevik.view.fragment.dialog;

public class BaseDialogFragment2 extends BaseDialogFragment
{
}
