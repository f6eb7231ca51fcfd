// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; content to share.
package com.facebook.share.model;

public abstract class ShareContent {
}
