package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioPatternTokenFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioTokenFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioWhitespaceTokenizer;
import zalmerio.eye.util.Configurator;

/**
 * Analyzer that splits text with an {@link ZalmerioWhitespaceTokenizer} and then
 * chains the token filters configured through {@link #setConfiguration(Element)}.
 */
public class ZalmerioAnalyzer extends StandardAnalyzer implements XmlCofingFile {
	/*
	 * Token filter node
	 */
	public static final String TOKEN_FILTER_ELE = "TokenFilter";

	/**
	 * Common English words that usually have no searching or indexing value.
	 */
	public static final String[] STOP_WORDS = StopAnalyzer.ENGLISH_STOP_WORDS;

	  private Set stopSet;
	  /**
	   * Prototype filters: only their classes are used, since each token stream builds new
	   * instances. Null until setConfiguration runs, and then streams carry no filters.
	   */
	  private TokenFilter[] tokenFilters;
	  
	/**
	 * Builds an analyzer with the default stop words ({@link #STOP_WORDS}).
	 */
	public ZalmerioAnalyzer() {
		this(STOP_WORDS);
	}

	/**
	 * Builds an analyzer with the given stop words.
	 * @param stopWords Stopwords
	 */
	public ZalmerioAnalyzer(String[] stopWords) {
		stopSet = StopFilter.makeStopSet(stopWords);
	}
	
	/**
	 * Constructs an {@link ZalmerioWhitespaceTokenizer} wrapped by each configured token filter.
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		 SearchEngineConfiguration seConfig = SearchEngineManager.getInstance().getConfiguration();
		 
		 TokenStream tokenStream = null;
		 
		 if(reader instanceof ZalmerioReader) {
			 tokenStream = new ZalmerioWhitespaceTokenizer((ZalmerioReader) reader);
		 }
		 else {
			 tokenStream = new ZalmerioWhitespaceTokenizer(reader);
		 }
		 
		 if(tokenFilters != null) {
			 // Each configured filter class must declare a constructor taking exactly a
			 // TokenStream. A class without one, or whose constructor throws, is silently left
			 // out, and the chain goes on from the previous stream.
			 Class[] paramTypes = {TokenStream.class};
			 Object[] initArgs = {tokenStream};
			 for(int i = 0 ; i < tokenFilters.length ; i++) {
				 try {
					 // The pattern filter is skipped when numbers are indexed
					 if(seConfig.isIndexNumbers() && tokenFilters[i] instanceof ZalmerioPatternTokenFilter) {
						 continue;
					 }
					 
					 Constructor cfg = tokenFilters[i].getClass().getDeclaredConstructor(paramTypes);
					 // The argument array is reused, so it is refreshed with the latest stream.
					 // Each filter then wraps the one before it, and the first configured filter
					 // sits innermost.
					 initArgs[0] = tokenStream;
					 tokenStream = (TokenStream) cfg.newInstance(initArgs);
				 }catch(Exception e){
				 }
			 }
		 }
		 
		 return tokenStream;
	}
	
	private static final class ZalmerioSavedStreams {
	    Tokenizer tokenStream;
	    TokenStream filteredTokenStream;
	 }
	  
	private int maxTokenLength = 255;

	/**
	 * Set maximum allowed token length.
	 */
	public void setMaxTokenLength(int length) {
	  maxTokenLength = length;
	}
	  
	/**
	* @see #setMaxTokenLength
	*/
	public int getMaxTokenLength() {
	  return maxTokenLength;
	} 
	  
	/**
	 * The chain is built once per thread, because Lucene keeps the previous token stream per
	 * thread. Later calls only hand the new reader to the tokenizer. The filters and the
	 * index-numbers check are fixed at the first call, and fieldName is not used.
	 */
	public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
	    ZalmerioSavedStreams streams = (ZalmerioSavedStreams) getPreviousTokenStream();
	    if (streams == null) {
	      streams = new ZalmerioSavedStreams();
	      setPreviousTokenStream(streams);
	      
	      SearchEngineConfiguration seConfig = SearchEngineManager.getInstance().getConfiguration();
			 
			TokenStream tokenStream = null;
			Tokenizer zalmerioWhitespaceTokenizer = null;
			 
			if(reader instanceof ZalmerioReader) {
				zalmerioWhitespaceTokenizer = new ZalmerioWhitespaceTokenizer((ZalmerioReader) reader);
			}
			else {
				zalmerioWhitespaceTokenizer = new ZalmerioWhitespaceTokenizer(reader);
			}

			tokenStream = zalmerioWhitespaceTokenizer;
			 
			 if(tokenFilters != null) {
				 Class[] paramTypes = {TokenStream.class};
				 Object[] initArgs = {tokenStream};
				 for(int i = 0 ; i < tokenFilters.length ; i++) {
					 try {
						 // The pattern filter is skipped when numbers are indexed
						 if(seConfig.isIndexNumbers() && tokenFilters[i] instanceof ZalmerioPatternTokenFilter) {
							 continue;
						 }
						 
						 Constructor cfg = tokenFilters[i].getClass().getDeclaredConstructor(paramTypes);
						 initArgs[0] = tokenStream;
						 tokenStream = (TokenStream) cfg.newInstance(initArgs);
					 }catch(Exception e){
					 }
				 }
			 }
			 
		      streams.tokenStream = zalmerioWhitespaceTokenizer;
		      streams.filteredTokenStream = tokenStream;
	    } else {
	      // Only the tokenizer gets the new reader; the filters wrapping it are reused as they
	      // are.
	      streams.tokenStream.reset(reader);
	    }

	    return streams.filteredTokenStream;
	}

	@Override
	public Element getConfiguration(Document document) {
		return null;
	}

	@Override
	public void setConfiguration(Element configNode) {
		// Matches TokenFilter elements at any depth below the node, in document order, which
		// becomes the filter order.
		NodeList nl = configNode.getElementsByTagName(TOKEN_FILTER_ELE);
		Element el = null;
		Object cfgObj = null;
		TokenFilter tokenFilter = null;
		
		List configArray = new LinkedList();
		
		Class[] paramTypes = {TokenStream.class};
		// Placeholder input so that filters can be created as prototypes before any text exists.
		Object[] initArgs = {new EmptyTokenStream()};
		for(int i = 0 ; i < nl.getLength() ; i++) {
			el = (Element) nl.item(i);
			cfgObj = null;
			
			/*
			 * Try to load a new instance of the configured class
			 */
			cfgObj = Configurator.createInstance(el , initArgs , paramTypes);
			// A class that cannot be created yields null and is skipped. A class that is not a
			// TokenFilter fails the cast below.
			if(cfgObj != null) {
				tokenFilter = (TokenFilter) cfgObj;
				// ZalmerioTokenFilter instances receive the whole configuration node, not only their
				// own element.
				if(tokenFilter instanceof ZalmerioTokenFilter) {
					((ZalmerioTokenFilter) tokenFilter).setConfiguration(configNode);
				}
				configArray.add(tokenFilter);
			}
		}
		
		// Replaces any earlier list. With no TokenFilter elements it is empty, so streams are the
		// bare tokenizer.
		tokenFilters = (TokenFilter[]) configArray.toArray(new TokenFilter[configArray.size()]);
	}
	
	/**
	 * Token stream without tokens, used as the constructor argument when the configured filters are created.
	 */
	class EmptyTokenStream extends TokenStream {

		@Override
		public boolean incrementToken() throws IOException {
			return false;
		}

		@Override
		public Token next() throws IOException {
			return null;
		}

		@Override
		public Token next(Token reusableToken) throws IOException {
			return null;
		}
	}
}
