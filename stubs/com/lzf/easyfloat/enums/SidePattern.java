/* Stand-in for EasyFloat's side pattern: where a float sits and where it snaps after a drag. */
package com.lzf.easyfloat.enums;

public enum SidePattern {
    DEFAULT, TOP, BOTTOM, AUTO_SIDE, RESULT_SIDE
}
