// Stand-in for Brigadier's CommandDispatcher: holds the command tree, runs and completes input lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Walks the tree word by word and runs the command of the node the input ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        Command<S> command = walk(input, context).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(context);
    }

    /** Suggestions for the last word of a partial input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        int space = input.lastIndexOf(' ');
        ArgumentBuilder<S, ?> node = space < 0 ? root : walk(input.substring(0, space), context);
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(space + 1));
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            child.listSuggestions(context, builder);
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> walk(String input, CommandContext<S> context) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            node = next(node, reader, context);
            if (reader.canRead()) {
                reader.skip(); // the space between two words
            }
        }
        return node;
    }

    private ArgumentBuilder<S, ?> next(ArgumentBuilder<S, ?> node, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        // The first child whose parse returns true is taken, and an argument whose type fails
        // throws at once; Brigadier tries the candidates, keeps each error and picks the best
        // parse.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child.parse(reader, context)) {
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command at: " + reader.getRemaining());
    }
}
