package com.pax.poslink;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandBHandler;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The top level entrance of POS side to perform payment application interaction
 *
 */
public class PosLink extends AbstractPosLink {
	private Context appContext;

	private com.pax.poslink.internal.session.SessionManager.Session commSession;

	public PosLink() {
		this(new ProcessFactoryDefault(), new ProxyFactory());
	}

	public PosLink(ProcessFactoryDefault processFactory,
			ProxyFactory proxyFactory) {
		super(processFactory, proxyFactory);
	}

	public PosLink(Context context) {
		appContext = context.getApplicationContext();
		appDataFolder = context.getFilesDir().getAbsolutePath();
		if (Build.VERSION.SDK_INT < 12) {
			this.processFactory = new ProcessFactoryDefault();
			this.proxyFactory = new ProxyFactory();
		} else {
			this.processFactory = new ProcessFactoryAndroid(appContext);
			this.proxyFactory = new ProxyFactoryAndroid(context,
					new ArrayList<CommandHandler>() {
						{
							add(new CommandP00Handler());
							add(new CommandP02Handler());
							add(new CommandP04Handler());
							add(new CommandP06Handler());
							add(new CommandTHandler());
							add(new CommandBHandler());
						}
					}, new ProxyHostConnectionAndroid(context));
		}
	}

    /**
     * Start transaction process
     *
     * @return the result of transaction. Please refer to ProcessTransResult
     */
    @Override
    public ProcessTransResult ProcessTrans() {
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "Cannot Run in Main Thread.";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        return super.ProcessTrans();
    }

    /**
     * Start transaction process
     *
     * @return the result of transaction. Please refer to ProcessTransResult
     */
    @Override
    public ProcessTransResult ProcessTrans(String taskId) {
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "Cannot Run in Main Thread.";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        return super.ProcessTrans(taskId);
    }

    /**
     * Start transaction process
     *
     * @return the result of transaction. Please refer to ProcessTransResult
     */
    @Override
    public ProcessTransResult ProcessTrans(List<String> taskIds) {
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "Cannot Run in Main Thread.";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        return super.ProcessTrans(taskIds);
    }

	@Override
	protected void afterProcessTrans() {
		if (this.commsetting != null
				&& ProxyUtil.SUPPORT_COMM_TYPE.contains(this.commsetting
						.getType()) && this.commsetting.isEnableProxy()) {
			POSListenerLauncher.getInstance().start();
		}
		com.pax.poslink.internal.session.SessionManager.finish(commSession);
	}

	@Override
	protected void beforeProcessTrans() {
		int maxTimeOut = StringUtil.parseInt(commsetting.getTimeOut());
		commSession = new com.pax.poslink.internal.session.SessionManager.Session(commsetting,
				PosLink.this.hashCode());
		if (maxTimeOut <= 10000) {
			maxTimeOut = 10000;
		}
		com.pax.poslink.internal.session.SessionManager.start(new com.pax.poslink.internal.session.SessionHandler(),
				commSession, maxTimeOut);
		POSListenerLauncher.getInstance().stop();

		if (this.commsetting != null
				&& ProxyUtil.SUPPORT_COMM_TYPE.contains(this.commsetting
						.getType()) && !this.commsetting.isEnableProxy()) {
			android.util.Log.w("", "You close the proxy. It will disable health report and AppLoad function");
		}
	}

	private static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
