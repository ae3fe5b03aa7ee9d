package nl.valnoren.igrow.providers;

import android.support.v4.content.FileProvider;

/**
 * Shares backup files from the external cache (see res/xml/provider_paths.xml).
 */
public class GenericFileProvider extends FileProvider {
}
