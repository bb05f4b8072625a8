/*
 * Inherits all of FileProvider's behavior unchanged, under this app's own class name.
 */
package com.daldanex.mindnote.utils;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
