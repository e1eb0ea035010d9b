/*
 * A fragment showing layout_test that writes each string posted on the "test" LiveEventBus channel
 * into its tvTest text view. BannerFragment is one sender on that key.
 */
package com.velmezo.huaji.test

import android.annotation.SuppressLint
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseViewModelFragment
import com.velmezo.huaji.http.mvvm.view_model.TestViewModel

class TestFragment : BaseViewModelFragment<TestViewModel>() {

    companion object {
        fun newInstance(): TestFragment {
            return TestFragment()
        }
    }

    override fun providerVMClass(): Class<TestViewModel> {
        return TestViewModel::class.java
    }

    override fun layoutId(): Int {
        return R.layout.layout_test
    }

    override fun initView() {
        // The fragment is passed as the lifecycle owner, so posts reach it only while that
        // lifecycle is active, and the observer is dropped when it is destroyed.
        LiveEventBus.get("test", String::class.java).observe(this,
            {
                view?.findViewById<TextView>(R.id.tvTest)!!.text = it
            })
    }

    @SuppressLint("FragmentLiveDataObserve")
    override fun start() {

    }

    override fun initData() {
    }
}
