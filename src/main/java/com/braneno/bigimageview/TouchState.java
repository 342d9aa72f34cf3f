package com.braneno.bigimageview;

/**
 * What the finger is doing on the view; FlingComputeThread runs only while ON_FLING.
 */
enum TouchState {
    NO_TOUCH,
    ON_DRAG,
    ON_ZOOM,
    ON_FLING
}
