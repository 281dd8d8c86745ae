package de.norderio.petcall.updates;

import androidx.core.content.FileProvider;

/**
 * Empty subclass that only gives this provider its own class for a manifest entry.
 */
public class UpdateFileProvider extends FileProvider {}
