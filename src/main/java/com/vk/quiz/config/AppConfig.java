package com.vk.quiz.config;

/**
 * Process-wide app configuration; screens take the one instance through getInstance.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }
}
