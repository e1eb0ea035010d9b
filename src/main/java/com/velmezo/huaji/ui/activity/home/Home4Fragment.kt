/*
 * Home tab fragment with its own layout and a TestViewModel, doing nothing else.
 */
package com.velmezo.huaji.ui.activity.home

import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseViewModelFragment
import com.velmezo.huaji.http.mvvm.view_model.TestViewModel

class Home4Fragment : BaseViewModelFragment<TestViewModel>() {
    companion object {
        fun newInstance() = Home4Fragment()
    }

    /**
     * Non-null, so the base class always sets viewModel for this fragment.
     */
    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java

    override fun layoutId(): Int = R.layout.layout_home_4

    override fun initView() {}

    override fun initData() {}

    override fun start() {}
}
