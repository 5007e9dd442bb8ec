/*
 * Picker options, where a null limit makes getPickImagesLimit use the system maximum.
 */
package picker

class MediaSelectionOptions(val limit: Long?)
