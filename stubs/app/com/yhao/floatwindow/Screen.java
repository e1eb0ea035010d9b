// Stand-in for com.github.yhaolpz FloatWindow's Screen: which screen side a position fraction is taken of.
package com.yhao.floatwindow;

public class Screen {
    public static final int width = 0;
    public static final int height = 1;
}
