// Stand-in for the Tencent QQ open SDK (not served by any registry): a sign-in or share error.
package com.tencent.tauth;

public class UiError {
}
