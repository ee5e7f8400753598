// Stand-in for NeoForge's ModConfigSpec: commented boolean switches in pushed sections, read from the loaded file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ModConfigSpec {
    private final CommentedConfig defaults = CommentedConfig.inMemory();
    private final List<List<String>> paths = new ArrayList<>();
    private CommentedConfig config;

    // Adds missing or malformed values with their defaults, writes the comments and binds the values to the config.
    public void acceptConfig(CommentedConfig config) {
        for (List<String> path : paths) {
            if (!(config.get(path) instanceof Boolean)) {
                config.set(path, defaults.get(path));
            }
        }
        config.putAllComments(defaults);
        this.config = config;
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            spec.defaults.setComment(path, comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            // With nothing pushed this throws IndexOutOfBoundsException, while NeoForge's pop
            // checks the depth first and throws IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * Only boolean values can be defined here, unlike NeoForge's builder, which also defines
         * numbers, strings, enums and lists.
         */
        public BooleanValue define(String name, boolean defaultValue) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            spec.defaults.set(valuePath, defaultValue);
            spec.defaults.setComment(valuePath, comment);
            comment = null;
            spec.paths.add(valuePath);
            return new BooleanValue(spec, valuePath);
        }

        public ModConfigSpec build() {
            return spec;
        }
    }

    public static class BooleanValue implements BooleanSupplier {
        private final ModConfigSpec spec;
        private final List<String> path;

        private BooleanValue(ModConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        @Override
        public boolean getAsBoolean() {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return spec.config.<Boolean>get(path);
        }
    }
}
