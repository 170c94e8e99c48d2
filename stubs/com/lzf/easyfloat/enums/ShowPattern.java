/* Stand-in for EasyFloat's show pattern (no registry here serves EasyFloat); only ALL_TIME is used. */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    ALL_TIME
}
