/*
 * Refuses external XML entities: every resolve attempt throws a SAXException, so a parser using
 * this resolver fails instead of loading one.
 */
package unnamed;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DenyingEntityResolver implements EntityResolver {

  @Override
  public final InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    throw new SAXException("External XML entity denied");
  }

}
