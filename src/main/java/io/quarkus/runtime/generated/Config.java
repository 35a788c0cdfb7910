/*
 * Reads the configuration into static fields that the startup code reads afterwards. readConfig
 * builds a SmallRyeConfig and calls fill for each root with that root's prefix. fill walks the
 * object's fields, and value reads each one, recursing into nested groups and maps with a longer
 * prefix, so an item's property name is the prefixes and item names joined by dots. Scalars and
 * collections go through converter, which picks a converter by the field's declared type.
 */
package io.quarkus.runtime.generated;

import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.annotations.ConfigItem;
import io.quarkus.runtime.annotations.ConvertWith;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.HyphenateEnumConverter;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.util.StringUtil;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.smallrye.config.Converters;
import io.smallrye.config.SmallRyeConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.eclipse.microprofile.config.spi.Converter;

/**
 * The configuration roots that the startup tasks and the start read, one field per root. readConfig
 * fills each from the application's configuration (application.properties, system properties,
 * environment) under the root's own prefix, with each item's default where nothing is set.
 */
public class Config {

    // The first segment of a map entry's name: a quoted key such as "io.quarkus" or a plain one.
    private static final Pattern MAP_KEY = Pattern.compile("(\"[^\"]+\"|[^.\"]+)");

    /**
     * Filled by readConfig, and null before it runs.
     */
    public static HttpBuildTimeConfig HttpBuildTimeConfig;
    public static ConsoleRuntimeConfig ConsoleRuntimeConfig;
    public static LogConfig LogConfig;
    public static LogBuildTimeConfig LogBuildTimeConfig;
    public static OidcConfig OidcConfig;
    public static TlsConfig TlsConfig;
    public static ThreadPoolConfig ThreadPoolConfig;
    public static VertxConfiguration VertxConfiguration;
    public static ShutdownConfig ShutdownConfig;

    public static void readConfig() {
        // Built for the NORMAL launch mode, so the prod profile's values apply.
        SmallRyeConfig config = ConfigUtils.configBuilder(true, LaunchMode.NORMAL).build();
        // The library's config factory hands this configuration to every later look-up; one made before
        // it, without application.properties, is dropped.
        QuarkusConfigFactory.setConfig(config);
        ConfigProviderResolver.instance().releaseConfig(ConfigProviderResolver.instance().getConfig());
        try {
            HttpBuildTimeConfig = fill(config, "quarkus.http", new HttpBuildTimeConfig());
            ConsoleRuntimeConfig = fill(config, "quarkus.console", new ConsoleRuntimeConfig());
            LogConfig = fill(config, "quarkus.log", new LogConfig());
            // Both log roots are read under quarkus.log; each object takes only the items that its
            // own fields name.
            LogBuildTimeConfig = fill(config, "quarkus.log", new LogBuildTimeConfig());
            OidcConfig = fill(config, "quarkus.oidc", new OidcConfig());
            TlsConfig = fill(config, "quarkus.tls", new TlsConfig());
            ThreadPoolConfig = fill(config, "quarkus.thread-pool", new ThreadPoolConfig());
            VertxConfiguration = fill(config, "quarkus.vertx", new VertxConfiguration());
            ShutdownConfig = fill(config, "quarkus.shutdown", new ShutdownConfig());
        } catch (ReflectiveOperationException e) {
            // A group without a usable no-arg constructor, or a field that can't be set, stops the
            // start here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills group in place and returns it: for each instance field on its class and each super
     * class up to Object, it works out the item's name, reads the value under prefix plus that
     * name, and sets the field.
     */
    private static <T> T fill(SmallRyeConfig config, String prefix, T group) throws ReflectiveOperationException {
        // A group's items may be declared in its super classes too, as the OIDC tenant's are.
        for (Class<?> type = group.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only plain instance fields are items; static, final and synthetic fields are
                // passed over.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                ConfigItem item = field.getAnnotation(ConfigItem.class);
                // With no annotation or the hyphenated marker, coreThreads becomes core-threads,
                // so ThreadPoolConfig's field is read from quarkus.thread-pool.core-threads; the
                // element-name marker keeps the field name as is; any other name is used
                // literally.
                String name = item == null || item.name().equals(ConfigItem.HYPHENATED_ELEMENT_NAME)
                        ? StringUtil.hyphenate(field.getName())
                        : item.name().equals(ConfigItem.ELEMENT_NAME) ? field.getName() : item.name();
                // An item named PARENT stands under its parent's own prefix: the OIDC default tenant is read
                // under quarkus.oidc.*. A map named so (the named tenants) is left empty.
                boolean parent = name.equals(ConfigItem.PARENT);
                Object value = parent && field.getType() == Map.class ? new HashMap<>()
                        : value(config, parent ? prefix : prefix + "." + name, field.getGenericType(),
                                field.getAnnotation(ConvertWith.class), item == null ? ConfigItem.NO_DEFAULT : item.defaultValue());
                // Null is never written, so a value that converts to null leaves the field as its
                // initializer set it.
                if (value != null) {
                    // Items may be non-public fields.
                    field.setAccessible(true);
                    field.set(group, value);
                }
            }
        }
        return group;
    }

    /**
     * Reads one item under name according to its declared type: a config group is built and filled
     * with name as its prefix, a Map is built from the property names under name, and anything
     * else is read as one property and converted.
     */
    private static Object value(SmallRyeConfig config, String name, Type type, ConvertWith convertWith, String defaultValue)
            throws ReflectiveOperationException {
        Class<?> rawType = rawType(type);
        if (rawType.isAnnotationPresent(ConfigGroup.class)) {
            // The no-arg constructor may be non-public, hence setAccessible.
            var constructor = rawType.getDeclaredConstructor();
            constructor.setAccessible(true);
            // For example, LogConfig.console is filled under quarkus.log.console, so its format
            // item is read from quarkus.log.console.format.
            return fill(config, name, constructor.newInstance());
        }
        if (rawType == Map.class) {
            Map<String, Object> map = new HashMap<>();
            // Every property name is scanned, and a key is the one segment after name plus a dot:
            // with name quarkus.log.category, the property
            // quarkus.log.category."org.jboss.threads".level gives the segment "org.jboss.threads"
            // with its quotes, and the map key without them.
            for (String propertyName : config.getPropertyNames()) {
                Matcher key = MAP_KEY.matcher(propertyName);
                // startsWith is checked first, so the region, which starts just past the dot, is
                // set only when it lies inside the property name.
                if (!propertyName.startsWith(name + ".") || !key.region(name.length() + 1, propertyName.length()).lookingAt()) {
                    continue;
                }
                String mapKey = key.group(1).replace("\"", "");
                // Several properties under one key build its entry once; the recursive read picks
                // up all of them.
                if (!map.containsKey(mapKey)) {
                    // The entry is read under the segment with its quotes, so its property names
                    // still match; it uses the Map's value type, with no ConvertWith and no
                    // default.
                    map.put(mapKey, value(config, name + "." + key.group(1), typeArgument(type, 1), null, ConfigItem.NO_DEFAULT));
                }
            }
            return map;
        }
        // getValue gives null when the property is not set.
        String text = config.getConfigValue(name).getValue();
        if (text == null) {
            text = defaultValue.equals(ConfigItem.NO_DEFAULT) ? "" : defaultValue;
        }
        // An empty text converts to null, or to an empty Optional, so an unset item without a default
        // keeps the value that its class gives it.
        return converter(config, type, convertWith).convert(text);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Converter<?> converter(SmallRyeConfig config, Type type, ConvertWith convertWith)
            throws ReflectiveOperationException {
        Class<?> rawType = rawType(type);
        if (rawType == Optional.class) {
            // ConvertWith is passed on, so it converts the element rather than the Optional.
            return Converters.newOptionalConverter(converter(config, typeArgument(type, 0), convertWith));
        }
        if (rawType == OptionalInt.class) {
            return Converters.newOptionalIntConverter(config.requireConverter(Integer.class));
        }
        if (rawType == List.class) {
            // The collection converter splits the text on commas and converts each part.
            return Converters.newCollectionConverter(converter(config, typeArgument(type, 0), convertWith), ArrayList::new);
        }
        if (rawType == Set.class) {
            return Converters.newCollectionConverter(converter(config, typeArgument(type, 0), convertWith), HashSet::new);
        }
        if (convertWith != null) {
            // Each item gets a fresh converter instance, made with its no-arg constructor.
            return convertWith.value().getDeclaredConstructor().newInstance();
        }
        if (rawType.isEnum()) {
            return new HyphenateEnumConverter(rawType);
        }
        // Throws when the config has no converter for the type.
        return config.requireConverter(rawType);
    }

    private static Class<?> rawType(Type type) {
        // Expects a Class, or a parameterized type whose raw type is a Class.
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static Type typeArgument(Type type, int index) {
        // Index 0 is the element type of a collection or Optional, and index 1 is a Map's value
        // type.
        return ((ParameterizedType) type).getActualTypeArguments()[index];
    }
}
