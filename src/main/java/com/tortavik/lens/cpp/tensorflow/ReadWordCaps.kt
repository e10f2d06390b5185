/*
 * Declares one shared TensorFlowModel instance, built with its own model name string.
 */
package com.tortavik.lens.cpp.tensorflow

object ReadWordCaps : TensorFlowModel("rwcv1.tortavik")
