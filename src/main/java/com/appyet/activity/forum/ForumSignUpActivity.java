/*
 * Shows the plain module-name screen that ForumPlainActivity builds, unchanged.
 */
package com.appyet.activity.forum;

public class ForumSignUpActivity extends ForumPlainActivity {
}
