// Stand-in for Groundy 1.5's @OnProgress, which no registry serves: marks a callback method that receives
// each progress update (Bundle from updateProgress plus the progress under Groundy.KEY_PROGRESS) of the named task classes, on the main thread.
package com.telly.groundy.annotations;

import com.telly.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnProgress {
    Class<? extends GroundyTask>[] value();
}
