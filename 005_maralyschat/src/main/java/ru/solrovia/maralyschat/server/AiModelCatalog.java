package ru.solrovia.maralyschat.server;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The DeepSeek models that /changedeepseek, /adminchat model and the panel may select.
 */
public final class AiModelCatalog {
    private static final List<ModelOption> OPTIONS = List.of(
            new ModelOption("deepseek-v4-flash", "Быстрая модель по умолчанию для ответов в чате", "быстрая", "самая дешёвая"),
            new ModelOption("deepseek-chat", "Универсальная модель для обычных вопросов", "универсальная", "недорогая"),
            new ModelOption("deepseek-reasoner", "Рассуждает перед ответом: дольше, но точнее", "рассуждающая", "дороже остальных"));

    private AiModelCatalog() {
    }

    public static List<ModelOption> options() {
        return OPTIONS;
    }

    /**
     * The id is trimmed and compared case-insensitively, so " DeepSeek-Chat" finds deepseek-chat.
     */
    public static Optional<ModelOption> find(String id) {
        String value = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return OPTIONS.stream().filter(option -> option.id().equals(value)).findFirst();
    }

    /**
     * Exact ids only, as they are stored in the config.
     */
    public static boolean supported(String id) {
        return OPTIONS.stream().anyMatch(option -> option.id().equals(id));
    }

    public record ModelOption(String id, String tooltip, String intelligence, String pricing) {
    }
}
