/*
 * Empty FileProvider subclass that serves app files through content URIs.
 */
package com.bravador.ascent.Controllers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
