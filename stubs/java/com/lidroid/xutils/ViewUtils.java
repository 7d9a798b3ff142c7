// Stands in for xUtils 2 (com.lidroid.xutils): view binding by annotations.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ViewUtils {

    /**
     * Sets the activity's @ContentView layout, then binds its fields and handlers.
     */
    public static void inject(Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * Sets the @ViewInject fields declared by the handler's class to the views of root with those
     * ids, and attaches a listener for each event annotation that calls the annotated method. Ids
     * not found under root are skipped.
     */
    public static void inject(Object handler, View root) {
        Class<?> type = handler.getClass();
        // Only @ViewInject fields are filled here; xUtils 2 also fills @ResInject fields with
        // resources, and this stub leaves those fields untouched.
        for (Field field : type.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject == null) {
                continue;
            }
            View view = root.findViewById(viewInject.value());
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(handler, view);
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        // Only these five event annotations are bound; others from xUtils 2, such as OnLongClick,
        // attach no listener in this stub.
        for (Method method : type.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick != null) {
                bind(handler, method, root, onClick.value(), "setOnClickListener", View.OnClickListener.class);
            }
            OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
            if (onItemClick != null) {
                bind(handler, method, root, onItemClick.value(), "setOnItemClickListener",
                        AdapterView.OnItemClickListener.class);
            }
            OnItemLongClick onItemLongClick = method.getAnnotation(OnItemLongClick.class);
            if (onItemLongClick != null) {
                bind(handler, method, root, onItemLongClick.value(), "setOnItemLongClickListener",
                        AdapterView.OnItemLongClickListener.class);
            }
            OnRadioGroupCheckedChange onRadio = method.getAnnotation(OnRadioGroupCheckedChange.class);
            if (onRadio != null) {
                bind(handler, method, root, onRadio.value(), "setOnCheckedChangeListener",
                        RadioGroup.OnCheckedChangeListener.class);
            }
            OnCompoundButtonCheckedChange onCompound = method.getAnnotation(OnCompoundButtonCheckedChange.class);
            if (onCompound != null) {
                bind(handler, method, root, onCompound.value(), "setOnCheckedChangeListener",
                        CompoundButton.OnCheckedChangeListener.class);
            }
        }
    }

    /**
     * Gives each view with one of the ids a listener of type listenerType that passes its
     * arguments to method on handler. A view without the setter (a pull-to-refresh wrapper) is
     * given the listener on the view it wraps, found by its getRefreshableView().
     */
    private static void bind(final Object handler, final Method method, View root, int[] ids, String setter,
                             Class<?> listenerType) {
        method.setAccessible(true);
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method called, Object[] args) throws Throwable {
                        if (called.getDeclaringClass() == Object.class) {
                            if ("equals".equals(called.getName())) {
                                return proxy == args[0];
                            }
                            return "hashCode".equals(called.getName()) ? System.identityHashCode(proxy)
                                    : handler + "." + method.getName();
                        }
                        try {
                            return method.invoke(handler, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        for (int id : ids) {
            Object view = root.findViewById(id);
            if (view == null) {
                continue;
            }
            try {
                Method set;
                try {
                    set = view.getClass().getMethod(setter, listenerType);
                } catch (NoSuchMethodException e) {
                    view = view.getClass().getMethod("getRefreshableView").invoke(view);
                    set = view.getClass().getMethod(setter, listenerType);
                }
                set.invoke(view, listener);
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
    }
}
