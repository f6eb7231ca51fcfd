package com.velbevik.view.fragment.dialog;

public class ProgressDialogFragment extends BaseDialogFragment
{
}
