// Stand-in for brigadier's CommandDispatcher: registers command trees, parses input against them and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    /** Depth first; a literal that matches the next word hides the argument siblings, as in brigadier. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        S source = context.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> childContext = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            } catch (RuntimeException e) {
                errors.put(child, CommandSyntaxException.of(String.valueOf(e.getMessage()), reader));
                continue;
            }
            // Redirects are not followed here; brigadier goes on parsing at a node's redirect
            // target.
            childContext.withCommand(child.getCommand()).withNode(child);
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, childContext));
            } else {
                potentials.add(new ParseResults<>(childContext, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> {
                boolean aDone = !a.getReader().canRead() && a.getExceptions().isEmpty();
                boolean bDone = !b.getReader().canRead() && b.getExceptions().isEmpty();
                return aDone == bDone ? 0 : aDone ? -1 : 1;
            });
            return potentials.getFirst();
        }
        return new ParseResults<>(context, original, errors);
    }

    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        String word = space < 0 ? remaining : remaining.substring(0, space);
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?>) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** Throws the parse error of input that did not parse to its end. */
    public static void checkFullyParsed(ParseResults<?> parse) throws CommandSyntaxException {
        if (!parse.getReader().canRead()) {
            return;
        }
        if (parse.getExceptions().size() == 1) {
            throw parse.getExceptions().values().iterator().next();
        }
        if (parse.getContext().getNodes().isEmpty()) {
            throw CommandSyntaxException.of("Unknown command", parse.getReader());
        }
        throw CommandSyntaxException.of("Incorrect argument for command", parse.getReader());
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getReader().getString();
        checkFullyParsed(parse);
        if (parse.getContext().getCommand() == null) {
            throw CommandSyntaxException.of("Unknown or incomplete command", parse.getReader());
        }
        // Only this one command runs; brigadier's execution also walks forks and redirect
        // modifiers and reports results to a consumer.
        CommandContext<S> context = parse.getContext().build(input);
        return context.getCommand().run(context);
    }

    /** Suggestions for the last word of the input: matching literals and the arguments' own suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int start = input.lastIndexOf(' ') + 1;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        List<CommandNode<S>> nodes = parse.getContext().getNodes();
        CommandNode<S> parent = root;
        int depth = input.substring(0, start).isBlank() ? 0 : input.substring(0, start).trim().split(" +").length;
        // The parent is picked by counting the words before the last one; brigadier takes it from
        // the parsed nodes whose ranges end before the cursor.
        if (depth > 0 && nodes.size() >= depth) {
            parent = nodes.get(depth - 1);
        }
        CommandContext<S> context = parse.getContext().build(input);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                // This match is case-sensitive; brigadier compares the literal and the typed word
                // in lower case.
                if (literal.getLiteral().startsWith(builder.getRemaining())) {
                    builder.suggest(literal.getLiteral());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    // Each argument's suggestions are awaited in turn with join; brigadier
                    // collects every future and merges them once all complete.
                    Suggestions found = argument.getCustomSuggestions() != null
                            ? argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)).join()
                            : argument.getType().listSuggestions(context, new SuggestionsBuilder(input, start)).join();
                    found.getList().forEach(builder::suggest);
                } catch (CommandSyntaxException ignored) {
                    // No suggestions from this argument.
                }
            }
        }
        return builder.buildFuture();
    }
}
