// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; how a login would be shown.
package com.facebook.login;

public enum LoginBehavior { NATIVE_WITH_FALLBACK, WEB_ONLY }
