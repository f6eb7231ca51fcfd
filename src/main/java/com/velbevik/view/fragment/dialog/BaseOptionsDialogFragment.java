package com.velbevik.view.fragment.dialog;

public abstract class BaseOptionsDialogFragment extends BaseDialogFragment
{
}
