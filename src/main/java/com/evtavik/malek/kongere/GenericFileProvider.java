/*
 * Subclasses FileProvider unchanged, giving it a class in this package.
 */
package com.evtavik.malek.kongere;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
