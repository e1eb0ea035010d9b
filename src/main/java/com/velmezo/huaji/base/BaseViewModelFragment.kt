/*
 * Base for fragments with an optional ViewModel: the layout is inflated in onCreateView, and once
 * the view exists the ViewModel is obtained and initView, initData and start run in that order.
 */
package com.velmezo.huaji.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class BaseViewModelFragment<VM : ViewModel> : Fragment() {
    @JvmField
    val TAG: String = javaClass.simpleName

    lateinit var viewModel: VM

    fun getTAG(): String = TAG

    abstract fun providerVMClass(): Class<VM>?
    abstract fun layoutId(): Int
    abstract fun initView()
    abstract fun initData()
    abstract fun start()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only when providerVMClass() is non-null; otherwise viewModel stays unset and reading it
        // throws.
        providerVMClass()?.let { viewModel = ViewModelProvider(this).get(it) }
        initView()
        initData()
        start()
    }

    fun bgAlpha(f: Float) = (activity as? BaseActivity)?.bgAlpha(f)
}
