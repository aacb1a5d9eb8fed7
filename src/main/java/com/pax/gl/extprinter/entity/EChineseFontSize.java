/*
 * Size of the Chinese font, used for characters CharWidthUtil.isWide reports.
 */
package com.pax.gl.extprinter.entity;

public enum EChineseFontSize {
    NORMAL,
    SMALL,
}
