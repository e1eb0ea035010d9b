/*
 * ViewModel with no state or behaviour; Home4Fragment uses it as its type.
 */
package com.velmezo.huaji.http.mvvm.view_model

import androidx.lifecycle.ViewModel

class TestViewModel : ViewModel()
