/*
 * Splits ChordPro text in one pass into tokens, each marking a character range as plain text, a
 * {directive}, a [chord], a #-comment line or tab content. Each token also carries a display
 * colour. The constructor runs tokenize once. A token opens at its first character, grows one
 * character per increment, and is added to tokens when it closes or when another token starts. Tab
 * and grid start and end directives switch whether plain runs become Tab or Text tokens.
 */
package com.zenrolia.songbook.data;

import android.graphics.Color;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.R;

import java.util.ArrayList;
import java.util.List;

    public class Chordpro {
        public List<ChordproToken> tokens = new ArrayList<ChordproToken>();
        String text;
        public Chordpro(String text) {
            this.text = text;
            tokenize();
        }

        public class ChordproToken {
            /**
             * A token starts as the one-character range [s, s+1) and invalid. end is exclusive, so
             * text.substring(start, end) is its text.
             */
            ChordproToken(ChordproTokenType t, int s) {
                type = t;
                start = s;
                end = s+1;
                valid = false;
            }
            public ChordproTokenType type;
            public int start;
            public int end;
            public Boolean valid;

            public int color() {
                switch (type) {
                    // Directive colour comes from app resources, so App.getInstance() must already
                    // be set.
                    case Control:   return  App.getInstance().getResources().getColor(R.color.colorPrimary);
                    case Comment:   return  Color.rgb(100,255,100);
                    case Chord:     return  Color.rgb(160,160,255);
                    case Tab:       return  Color.rgb(255,150,255);
                    case Text:      return Color.WHITE;
                }
                return Color.WHITE;
            }
            void increment() {
                end++;
            }
        };

        public enum ChordproTokenType { Text, Control, Comment, Chord,Tab };

        private void tokenize() {
            tokens.clear();
            ChordproToken token = null;
            Boolean intab = false;
            for(int i=0;i<text.length();i++) {
                char c = text.charAt(i);
                // An opening brace always starts a new Control token, even inside an open chord or
                // comment. The open token is stored as it is and stays invalid.
                if (c=='{') {
                    if (token != null)
                        tokens.add(token);
                    token = new ChordproToken(ChordproTokenType.Control, i);
                }
                else if (c=='}') {
                    // A closing brace with nothing open becomes a one-character Text token. If the
                    // open token is not a directive, the brace is simply absorbed into it.
                    if (token == null)
                        token = new ChordproToken(ChordproTokenType.Text,i);
                    else
                        token.increment();
                    if (token.type == ChordproTokenType.Control) {
                        token.valid = true;
                        tokens.add(token);
                        // For example, "{sot}" spans 0 to 5 and starts with "{sot", so tab mode
                        // begins. End directives must match exactly, so "{eot: x}" does not end
                        // tab mode.
                        String control = text.substring(token.start, token.end);
                        if (control.startsWith("{sot") || control.startsWith("{start_of_tab") || control.startsWith("{sot-") || control.startsWith("{sog") || control.startsWith("{start_of_grid") || control.startsWith("{sog-")) {
                            intab = true;
                        } else  if (control.equals("{eot}") || control.equals("{end_of_tab}") || control.equals("{eog}") || control.equals("{end_of_grid}")) {
                            intab = false;
                        }
                        // Tab mode only affects tokens started after this directive.
                        token = null;
                    }
                } else if (c=='[') {
                    if (token != null)
                        tokens.add(token);
                    token = new ChordproToken(ChordproTokenType.Chord,i );
                } else if (c==']') {
                    if (token == null)
                        token = new ChordproToken(ChordproTokenType.Text,i);
                    else
                        token.increment();
                    if (token.type == ChordproTokenType.Chord) {
                        token.valid = true;
                        tokens.add(token);
                        token = null;
                    }
                } else if (c=='#' && (i==0 || text.charAt(i-1) == '\n' || text.charAt(i-1) == '\r')) {
                    if (token != null)
                        tokens.add(token);
                    token = new ChordproToken(ChordproTokenType.Comment,i );
                } else if ((c=='\n' || c=='\r') && token != null && token.type == ChordproTokenType.Comment) {
                    // The line break is included in the comment. Outside a comment, a line break
                    // falls through to the last branch and joins a text token.
                    token.increment();
                    token.valid = true;
                    tokens.add(token);
                    token = null;
                } else {
                    // Example "[G]la": '[' opens a Chord at 0, 'G' extends it to end 2, and ']'
                    // closes it at 3 as valid. Then 'l' opens Text at 3 and 'a' extends it to end
                    // 5.
                    if (token == null) {
                        if (intab)
                            token = new ChordproToken(ChordproTokenType.Tab,i );
                        else
                            token = new ChordproToken(ChordproTokenType.Text,i );
                    }
                    else
                        token.increment();
                }
            }
            // A token still open at the end is kept even if it was never closed, so it stays
            // invalid.
            if (token != null)
                tokens.add(token);
        }
    }
