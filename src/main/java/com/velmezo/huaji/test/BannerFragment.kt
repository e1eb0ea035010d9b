/*
 * A fragment showing layout_test_banner, where a tap on tvStart posts a fixed string on the "test"
 * LiveEventBus channel. TestFragment observes that same key to fill its text view.
 */
package com.velmezo.huaji.test

import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseViewModelFragment
import com.velmezo.huaji.http.mvvm.view_model.TestViewModel
import com.velmezo.huaji.utils.click

class BannerFragment : BaseViewModelFragment<TestViewModel>() {

    companion object {
        fun newInstance(): BannerFragment {
            return BannerFragment()
        }
    }

    override fun providerVMClass(): Class<TestViewModel> {
        return TestViewModel::class.java
    }

    override fun layoutId(): Int {
        return R.layout.layout_test_banner
    }

    override fun initView() {
        // If the view is not created yet or has no tvStart, the ?. chain stops and no click
        // handler is attached.
        view?.findViewById<TextView>(R.id.tvStart)?.click {
            LiveEventBus.get<String>("test").post("内容")
        }
    }

    override fun start() {
    }

    override fun initData() {
    }
}
