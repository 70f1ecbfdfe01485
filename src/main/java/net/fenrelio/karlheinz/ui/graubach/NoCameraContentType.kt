/*
 * Supplies one shared content type function for camera list items, treating all cameras alike.
 */
package net.fenrelio.karlheinz.ui.graubach

import net.fenrelio.karlheinz.data.ApiClient

internal object NoCameraContentType : (ApiClient.CameraInfo) -> Any? {
    /**
     * Always returns null; the camera passed in is never read.
     */
    override fun invoke(camera: ApiClient.CameraInfo): Any? = null
}
