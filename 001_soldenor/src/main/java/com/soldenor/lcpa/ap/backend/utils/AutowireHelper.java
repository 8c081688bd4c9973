package com.soldenor.lcpa.ap.backend.utils;

import org.springframework.context.ApplicationContext;

/**
 * Lets objects the container did not create (servlets, for example) get their @Autowired fields
 * from the application context, which InitProperties hands over at start.
 */
public final class AutowireHelper {

    private static final AutowireHelper INSTANCE = new AutowireHelper();
    private static ApplicationContext applicationContext;

    private AutowireHelper() {
    }

    public static AutowireHelper getInstance() {
        return INSTANCE;
    }

    public void setApplicationContext(final ApplicationContext applicationContext) {
        AutowireHelper.applicationContext = applicationContext;
    }

    /**
     * Autowires the target once any of the given fields is still null, e.g.
     * {@code autowire(this, service)}.
     */
    public static void autowire(Object classToAutowire, Object... beansToAutowireInClass) {
        for (Object bean : beansToAutowireInClass) {
            if (bean == null) {
                applicationContext.getAutowireCapableBeanFactory().autowireBean(classToAutowire);
                return;
            }
        }
    }
}
