/*
 * Drives an endless progress animation: start launches one background ProgressTicker that cycles
 * the progress counter and posts updates through the handler, and stop clears running so that loop
 * ends; a repeated start while running does nothing.
 */
package ru.pelvivio.clicktovpn.progressbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {

    private final int maxProgress = 100;

    int progress;//Уровень загрузки 0-100%
    /**
     * Runs posted updates on the looper of the thread that built the bar.
     */
    Handler handler = new Handler();
    boolean running = false;

    public CircleProgressBar(Context context){
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void start(){
        if (!running){
            running = true;
            Thread thread = new Thread(new ProgressTicker(this));
            thread.start();
        }
    }

    public void stop(){
        running = false;
    }
}
