package com.velbevik.view.fragment.dialog;

public class AlertDialogFragment extends BaseDialogFragment
{
}
