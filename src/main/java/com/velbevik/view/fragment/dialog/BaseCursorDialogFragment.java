package com.velbevik.view.fragment.dialog;

public abstract class BaseCursorDialogFragment extends BaseDialogFragment
{
}
