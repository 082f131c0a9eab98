/*
 * Inherits FileProvider's content-URI file sharing and adds no behavior of its own.
 */
package ai.zalnevio.socialagent.appupdate;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
