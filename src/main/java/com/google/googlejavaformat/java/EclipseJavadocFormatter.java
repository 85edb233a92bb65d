/*
 * Builds a fixed map of Eclipse formatter preference keys from the caller's options, passes it to
 * a new e, and passes that e to a new d. The d's a method is then run with kind 64 over the whole
 * input string. A null result from a becomes a RuntimeException. Otherwise the result's b is
 * applied to an i made from the input, any BadLocationException is rethrown unchecked, and i's e()
 * string is returned. No state is kept between calls, since every call builds its own map and
 * objects.
 */
package com.google.googlejavaformat.java;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.jdt.internal.formatter.d;
import org.eclipse.jdt.internal.formatter.e;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.i;
import org.eclipse.text.edits.c;

/**
 * Formats Javadoc comments using Eclipse's Javadoc formatter.
 */
public class EclipseJavadocFormatter {

  /**
   * Rewrites a Javadoc comment using Eclipse's Javadoc formatter.
   *
   * @param javadoc the Javadoc comment
   * @param indentLength the indentation subtracted from the maximum line length
   */
  static String formatJavadoc(String javadoc, int indentLength, JavaFormatterOptions options) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("org.eclipse.jdt.core.formatter.comment.format_javadoc_comments", "true");
    builder.put("org.eclipse.jdt.core.formatter.tabulation.char", "space");
    builder.put(
        "org.eclipse.jdt.core.formatter.tabulation.size", Integer.toString(options.indentationMultiplier()));
    // Comment width is the full limit minus the caller's indent: with maxLineLength() 100 and
    // indentLength 4 the value is "96", and a negative difference is passed on unchanged.
    builder.put(
        "org.eclipse.jdt.core.formatter.comment.line_length",
        Integer.toString(options.maxLineLength() - indentLength));
    // Unlike the comment width, the general split length keeps the full maximum without
    // subtracting the indent.
    builder.put(
            "org.eclipse.jdt.core.formatter.lineSplit",
            Integer.toString(options.maxLineLength()));
    builder.put(
        "org.eclipse.jdt.core.formatter.comment.indent_parameter_description", "false");
    builder.put(
        "org.eclipse.jdt.core.formatter.comment.insert_new_line_for_parameter",
        "do not insert");
    builder.put(
        "org.eclipse.jdt.core.formatter.comment.clear_blank_lines_in_javadoc_comment",
        "false");
    builder.put("org.eclipse.jdt.core.formatter.join_lines_in_comments", "true");
    builder.put("org.eclipse.jdt.core.formatter.join_wrapped_lines", "true");
    builder.put("org.eclipse.jdt.core.formatter.comment.indent_root_tags", "false");
    builder.put("org.eclipse.jdt.core.formatter.comment.format_source_code", "false");

    builder.put("org.eclipse.jdt.core.compiler.compliance", "1.8");
    builder.put("org.eclipse.jdt.core.compiler.source", "1.8");
    builder.put("org.eclipse.jdt.core.compiler.codegen.targetPlatform", "1.8");

    // ImmutableMap.Builder.build() throws IllegalArgumentException on a repeated key, so each key
    // above may be put only once.
    Map<String, String> preferences = builder.build();

    d formatter = new d(new e(preferences));

    // 64 is the Javadoc comment kind
    c edits = formatter.a(
        64, javadoc, 0, javadoc.length(), 0, null);
    if (edits == null) {
      throw new RuntimeException("error formatting javadoc");
    }
    i document = new i(javadoc);
    try {
      edits.b(document);
    } catch (BadLocationException e) {
      throw new RuntimeException("error formatting javadoc", e);
    }
    return document.e();
  }


}
