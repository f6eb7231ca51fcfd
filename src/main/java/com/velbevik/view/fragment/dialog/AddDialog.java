package com.velbevik.view.fragment.dialog;

public class AddDialog extends BaseDialogFragment
{
}
