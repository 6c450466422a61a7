/*
 * Maps countries, and country-language pairs, to the locale tags used for text, numbers, dates and
 * currency, along with an English and a native display name. Each enum constant passes eleven
 * positional values to the constructor, which stores them in fields, and seven of them are exposed
 * through getters. fromLocale picks a constant by matching a Locale's country code against the
 * constant name, falling back to US. Callers then read whichever tag they need from the returned
 * constant. Nothing here changes the fields after construction, so every constant keeps the values
 * written in its declaration.
 */
package app.locale;

import java.util.Locale;

/**
 * Locale names are given in both English and localised form.
 */
public enum CountryLocale {
  /**
   * Arguments follow constructor order: tag, regionTag, numberTag, dateTag, currencyTag, language,
   * isoLanguage, defaultTag, group, englishName, nativeName. US sets every tag to en-US and is
   * also the constant fromLocale returns when no name matches.
   */
  US("en-US", "en-US", "en-US", "en-US", "en-US", "en", "en", "en-US", RegionGroup.US, "United States", "United States"),
  /**
   * A suffix after the underscore names the language variant of a country with several languages.
   * fromLocale compares the whole constant name with a bare country code such as "AE", so AE_ar
   * and AE_en are never returned by it and must be reached by direct reference or by scanning
   * values().
   */
  AE_ar("ar", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.AE, "United Arab Emirates", "دولة الإمارات العربية المتحدة"),
  /**
   * Per-field tags can differ from the main tag. Here text uses en-GB while numberTag and
   * currencyTag are en-AU, so numbers and money follow en-AU conventions.
   */
  AE_en("en-GB", null, "en-AU", null, "en-AU", "en-GB", "en-GB", "en-GB", RegionGroup.AE, "United Arab Emirates", "United Arab Emirates"),
  AL("en-GB", null, "en-AU", null, "en-AU", "en-GB", "en-GB", "en-GB", RegionGroup.AL, "Albania", "Albania"),
  AM("en-GB", null, "en-AU", null, "en-AU", "en-GB", "en-GB", "en-GB", RegionGroup.AM, "Armenia", "Armenia"),
  AO("pt-PT", null, "pt-PT", "pt-PT", "pt-PT", "pt", "pt", "pt-PT", RegionGroup.AO, "Angola", "Angola"),
  AR("es", "es-AR", "es-AR", "es-ES", "es-AR", "es", "es", "es-US", RegionGroup.AR, "Argentina", "Argentina"),
  AT("de", "de-AT", "de-AT", "de-DE", "de-AT", "de", "de", "de-AT", RegionGroup.AT, "Austria", "Österreich"),
  AU("en-GB", "en-AU", "en-AU", null, "en-AU", "en-GB", "en-GB", "en-AU", RegionGroup.AU, "Australia", "Australia"),
  AW("nl", null, "nl-NL", "nl-NL", "nl-NL", "nl", "nl", "nl-NL", RegionGroup.AW, "Aruba", "Aruba"),
  AZ("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.AZ, "Azerbaijan", "Azerbaijan"),
  BA("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.BA, "Bosnia Herzegovina", "Bosnia Herzegovin"),
  BE_de("de", null, "de-DE", "de-DE", "de-DE", "de", "de", "de-DE", RegionGroup.BE, "Belgium", "Belgien (Deutsch)"),
  BE_fr("fr", "fr-BE", "fr-BE", "fr-FR", "fr-BE", "fr", "fr", "fr-BE", RegionGroup.BE, "Belgium", "Belgique (Français)"),
  BE_nl("nl", "nl-BE", "nl-BE", "nl-NL", "nl-BE", "nl", "nl", "nl-BE", RegionGroup.BE, "Belgium", "België (Nederlands)"),
  BG("bg", null, "bg-BG", null, null, "bg", "bg", "bg-BG", RegionGroup.BG, "Bulgaria", "България"),
  BH_ar("ar", null, "ar-BH", null, null, "ar", "ar", "en-US", RegionGroup.BH, "Bahrain", "البحرين"),
  BH_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.BH, "Bahrain", "Bahrain"),
  BO("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.BO, "Bolivia", "Bolivia"),
  BR("pt-BR", "pt-BR", "pt-BR", "pt-BR", "pt-BR", "pt", "pt", "pt-BR", RegionGroup.BR, "Brazil", "Brasil"),
  BW("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.BW, "Botswana", "Botswana"),
  BY("ru", null, "ru-RU", "ru-RU", null, "ru", "ru", "ru-RU", RegionGroup.BY, "Belarus", "Белоруссия"),
  BZ("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.BZ, "Belize", "Belize"),
  CA_en("en-GB", "en-CA", "en-CA", null, null, "en-GB", "en-GB", "en-CA", RegionGroup.CA, "Canada", "Canada (English)"),
  CA_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.CA, "Canada", "Canada (Français)"),
  CH_de("de", null, "de-DE", "de-DE", "de-DE", "de", "de", "de-DE", RegionGroup.CH, "Switzerland", "Schweiz (Deutsch)"),
  CH_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.CH, "Switzerland", "Suisse (Français)"),
  CH_it("it", null, "it-IT", "it-IT", "it-IT", "it", "it", "it-IT", RegionGroup.CH, "Switzerland", "Svizzera (Italiano)"),
  CI("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.CI, "Ivory Coast", "Côte d'Ivoire"),
  CL("es", "es-CL", "es-CL", "es-ES", "es-CL", "es", "es", "es-US", RegionGroup.CL, "Chile", "Chile"),
  CM_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.CM, "Cameroon", "Cameroon (English)"),
  CM_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.CM, "Cameroon", "Cameroun (Français)"),
  /**
   * For the Chinese rows (CN, HK, MO_zh, SG_zh, TW), the first tag carries a script subtag
   * (zh-hans or zh-hant). language and isoLanguage hold zh_CN or zh_TW with an underscore, while
   * every other tag uses hyphens, so code that splits or parses these values has to accept both
   * separators.
   */
  CN("zh-hans", null, "zh-CN", "zh-CN", null, "zh_CN", "zh_CN", "zh-CN", RegionGroup.CN, "China", "中国 (中文)"),
  CO("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.CO, "Colombia", "Colombia"),
  CR("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.CR, "Costa Rica", "Costa Rica"),
  CW_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.CW, "Curacao", "Curaçao (English)"),
  CW_nl("nl", null, "nl-NL", "nl-NL", "nl-NL", "nl", "nl", "nl-NL", RegionGroup.CW, "Curacao", "Curaçao (Nederlands)"),
  CY_el("el", null, "el-GR", "el-GR", null, "el", "el", "el-GR", RegionGroup.CY, "Cyprus", "Κύπρος (ελληνικά)"),
  CY_tr("tr", null, "tr-TR", "tr-TR", null, "tr", "tr", "tr-TR", RegionGroup.CY, "Cyprus", "Kıbrıs (Türkçe)"),
  CZ("cs", null, "cs-CZ", "cs-CZ", "cs-CZ", "cs", "cs", "cs-CZ", RegionGroup.CZ, "Czech Republic", "Česká republika"),
  DE("de", "de-DE", "de-DE", "de-DE", "de-DE", "de", "de", "de-DE", RegionGroup.DE, "Germany", "Deutschland"),
  DK("da", "da-DK", "da-DK", "da-DK", "da-DK", "da", "da", "da-DK", RegionGroup.DK, "Denmark", "Danmark"),
  DO("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.DO, "Dominican Republic", "República Dominicana"),
  DZ_ar("ar", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.DZ, "Algeria", "الجزائر (العَرَبِيةُ)"),
  DZ_fr("fr", "fr-FR", "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.DZ, "Algeria", "Algérie (France)"),
  EC("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.EC, "Ecuador", "Ecuador"),
  EE("et", null, "et-EE", null, null, "et", "et", "en-US", RegionGroup.EE, "Estonia", "Eesti"),
  /**
   * Egypt has a plain EG as well as EG_ar and EG_en. For a locale with country "EG", fromLocale
   * returns EG, whose tag is "ar-EG" rather than the plain "ar" of EG_ar.
   */
  EG("ar-EG", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.EG, "Egypt", "مصر"),
  EG_ar("ar", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.EG, "Egypt", "مصر"),
  EG_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.EG, "Egypt", "Egypt"),
  ES("es", "es-ES", "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.ES, "Spain", "España"),
  FI_fi("fi", "fi-FI", "fi-FI", "fi-FI", "fi-FI", "fi", "fi", "fi-FI", RegionGroup.FI, "Finland", "Suomi (Suomen Kieli)"),
  FI_sv("sv", null, "sv-SE", "sv-SE", "sv-SE", "sv", "sv", "sv-SE", RegionGroup.FI, "Finland", "Finland (Svenska)"),
  FR("fr", "fr-FR", "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.FR, "France", "France"),
  GB("en-GB", "en-GB", "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.GB, "United Kingdom", "United Kingdom"),
  GR("el", null, "el-GR", "el-GR", null, "el", "el", "el-GR", RegionGroup.GR, "Greece", "Ελλάδα"),
  GT("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.GT, "Guatemala", "Guatemala"),
  HK("zh-hans", null, "zh-CN", "zh-CN", null, "zh_CN", "zh_CN", "zh-CN", RegionGroup.HK, "Hong Kong", "香港 (中文)"),
  HN("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.HN, "Honduras", "Honduras"),
  HR("hr", null, "hr-HR", "hr-HR", "hr-HR", "hr", "hr", "hr-HR", RegionGroup.HR, "Croatia", "Hrvatska"),
  HT("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.HT, "Haiti", "Haiti"),
  HU("hu", null, "hu-HU", "hu-HU", null, "hu", "hu", "hu-HU", RegionGroup.HU, "Hungary", "Magyarország"),
  ID_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.ID, "Indonesia", "Indonesia (English)"),
  /**
   * This row mixes language codes: tag and numberTag use "id", while dateTag, language and
   * isoLanguage use "in". IL_he likewise uses "he" everywhere except its dateTag "iw-IL". When
   * editing one of these fields, keep the code form that the field's reader expects.
   */
  ID_id("id", null, "id-ID", "in-ID", null, "in", "in", "en-US", RegionGroup.ID, "Indonesia", "Indonesia (Bahasa Indonesia)"),
  IE("en-GB", "en-IE", "en-IE", null, "en-IE", "en-GB", "en-GB", "en-IE", RegionGroup.IE, "Ireland", "Ireland"),
  IL_he("he", null, "he-IL", "iw-IL", null, "he", "he", "en-US", RegionGroup.IL, "Israel", "ישראל (עברית)"),
  IL_ar("ar", null, "ar-IL", null, null, "ar", "ar", "en-US", RegionGroup.IL, "Israel", "إسرائيل (العربية)"),
  IN_hi("hi", null, "hi-IN", null, null, "hi", "hi", "en-IN", RegionGroup.IN, "India", "भारत (हिंदी)"),
  IN_en("en-GB", null, "en-IN", null, null, "en-IN", "en-IN", "en-IN", RegionGroup.IN, "India", "India (English)"),
  IS("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.IS, "Iceland", "Iceland"),
  IT("it", "it-IT", "it-IT", "it-IT", "it-IT", "it", "it", "it-IT", RegionGroup.IT, "Italy", "Italia"),
  JM("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.JM, "Jamaica", "Jamaica"),
  JP("ja", null, "ja-JP", "ja-JP", null, "ja", "ja", "ja-JP", RegionGroup.JP, "Japan", "日本"),
  KE("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.KE, "Kenya", "Kenya"),
  KG_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.KG, "Kyrgyzstan", "Kyrgyzstan (English)"),
  KG_ru("ru", null, "ru-RU", "ru-RU", null, "ru", "ru", "ru-RU", RegionGroup.KG, "Kyrgyzstan", "Кыргызстан (русский)"),
  KH("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.KH, "Cambodia", "Cambodia"),
  KR("ko", null, "ko-KR", "ko-KR", null, "ko", "ko", "ko-KR", RegionGroup.KR, "Korea", "한국"),
  KW_ar("ar", null, "ar-KW", null, null, "ar", "ar", "en-US", RegionGroup.KW, "Kuwait", "الكويت\u200e"),
  KW_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.KW, "Kuwait", "Kuwait"),
  KZ("ru", null, "ru-RU", "ru-RU", null, "ru", "ru", "ru-RU", RegionGroup.KZ, "Kazakhstan", "Казахстан"),
  LB("ar", null, "ar-LB", null, null, "ar", "ar", "en-US", RegionGroup.LB, "Lebanon", "لبنان\u200e"),
  LC("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.LC, "Saint Lucia", "Saint Lucia"),
  LI("de", null, "de-DE", "de-DE", "de-DE", "de", "de", "de-DE", RegionGroup.LI, "Liechtenstein", "Liechtenstein"),
  LK("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.LK, "Sri Lanka", "Sri Lanka"),
  LT("lt", null, "lt-LT", null, null, "lt", "lt", "en-US", RegionGroup.LT, "Lithuania", "Lietuva"),
  LU_de("de", null, "de-DE", "de-DE", "de-DE", "de", "de", "de-DE", RegionGroup.LU, "Luxembourg", "Luxemburg (Deutsch)"),
  LU_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.LU, "Luxembourg", "Luxembourg (Français)"),
  LU_lb("lb", null, "lb-LU", null, null, "lb", "lb", "en-US", RegionGroup.LU, "Luxembourg", "Lëtzebuerg (Lëtzebuergesch)"),
  LV("lv", null, "lv-LV", null, null, "lv", "lv", "en-US", RegionGroup.LV, "Latvia", "Latvija"),
  MA_ar("ar", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.MA, "Morocco", "المغرب"),
  MA_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.MA, "Morocco", "Morocco (Français)"),
  MD("ro", null, "ro-MD", null, null, "ro", "ro", "en-US", RegionGroup.MD, "Moldova", "Moldova"),
  MG("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.MG, "Madagascar", "Madagascar (Français)"),
  MK("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.MK, "Macedonia", "Macedonia"),
  MO_pt("pt-PT", null, "pt-PT", "pt-PT", "pt-PT", "pt", "pt", "pt-PT", RegionGroup.MO, "Macau", "Macau (Português)"),
  MO_zh("zh-hans", null, "zh-CN", "zh-CN", null, "zh_CN", "zh_CN", "zh-CN", RegionGroup.MO, "Macau", "澳门 (中文)"),
  MT("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.MT, "Malta", "Malta"),
  MU("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.MU, "Maurice", "Maurice"),
  MX("es", "es-MX", "es-MX", "es-ES", "es-MX", "es", "es", "es-US", RegionGroup.MX, "Mexico", "México"),
  MY_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.MY, "Malaysia", "Malaysia (English)"),
  MY_ms("ms", null, "ms-MY", "ms-MY", null, "ms", "ms", "en-GB", RegionGroup.MY, "Malaysia", "Malaysia (Melayu)"),
  MZ("pt-PT", null, "pt-PT", "pt-PT", "pt-PT", "pt", "pt", "pt-PT", RegionGroup.MZ, "Mozambique", "Moçambique"),
  NA("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.NA, "Namibia", "Namibia"),
  NG("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.NG, "Nigeria", "Nigeria"),
  NI("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.NI, "Nicaragua", "Nicaragua"),
  NL("nl", "nl-NL", "nl-NL", "nl-NL", "nl-NL", "nl", "nl", "nl-NL", RegionGroup.NL, "Netherlands", "Nederland"),
  NO("nb", "nb-NO", "nb-NO", "nb-NO", "nb-NO", "no", "no", "nb-NO", RegionGroup.NO, "Norway", "Norge (Bokmål)"),
  NP("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.NP, "Nepal", "Nepal"),
  NZ("en-GB", "en-NZ", "en-NZ", null, "en-NZ", "en-GB", "en-GB", "en-NZ", RegionGroup.NZ, "New Zealand", "New Zealand"),
  OM_ar("ar", null, "ar-AE", null, null, "ar", "ar", "en-US", RegionGroup.OM, "Oman", "عمان"),
  OM_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.OM, "Oman", "Oman"),
  PA("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.PA, "Panama", "Panamá"),
  PE("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.PE, "Peru", "Perú"),
  PH("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.PH, "Philippines", "Philippines"),
  PL("pl", "pl-PL", "pl-PL", "pl-PL", "pl-PL", "pl", "pl", "pl-PL", RegionGroup.PL, "Poland", "Polska"),
  PT("pt-PT", "pt-PT", "pt-PT", "pt-PT", "pt-PT", "pt", "pt", "pt-PT", RegionGroup.PT, "Portugal", "Portugal"),
  PY("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.PY, "Paraguay", "Paraguay"),
  QA_ar("ar", null, "ar-QA", null, null, "ar", "ar", "en-US", RegionGroup.QA, "Qatar", "قطر\u200e"),
  QA_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.QA, "Qatar", "Qatar (English)"),
  RO("ro", null, "ro-RO", null, null, "ro", "ro", "en-US", RegionGroup.RO, "Romania", "România"),
  RS_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.RS, "Serbia", "Serbia (English)"),
  RS_sr("sr", null, "sr-RS", null, null, "sr", "sr", "en-US", RegionGroup.RS, "Serbia", "Србија (Српски)"),
  RU("ru", null, "ru-RU", "ru-RU", null, "ru", "ru", "ru-RU", RegionGroup.RU, "Russia", "Россия"),
  RW_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.RW, "Rwanda", "Rwanda (English)"),
  RW_fr("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.RW, "Rwanda", "Rwanda (Français)"),
  SA("ar", null, "ar-SA", null, null, "ar", "ar", "en-US", RegionGroup.SA, "Saudi Arabia", "السعودية\u200e"),
  SE("sv", "sv-SE", "sv-SE", "sv-SE", "sv-SE", "sv", "sv", "sv-SE", RegionGroup.SE, "Sweden", "Sverige"),
  SG_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.SG, "Singapore", "Singapore (English)"),
  SG_ms("ms", null, "ms-MY", "ms-MY", null, "ms", "ms", "en-GB", RegionGroup.SG, "Singapore", "Singapura (Melayu)"),
  SG_zh("zh-hans", null, "zh-SG", "zh-CN", null, "zh_CN", "zh_CN", "zh-SG", RegionGroup.SG, "Singapore", "新加坡 (中文)"),
  SI("sl", null, "sl-SI", "sl-SI", "sl-SI", "sl", "sl", "sl-SI", RegionGroup.SI, "Slovenia", "Slovenija"),
  SK("sk", null, "sk-SK", "sk-SK", null, "sk", "sk", "sk-SK", RegionGroup.SK, "Slovakia", "Slovensko"),
  SN("fr", null, "fr-FR", "fr-FR", "fr-FR", "fr", "fr", "fr-FR", RegionGroup.SN, "Senegal", "le Sénégal"),
  SR("nl", null, "nl-NL", "nl-NL", "nl-NL", "nl", "nl", "nl-NL", RegionGroup.SR, "Suriname", "Suriname"),
  SV("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.SV, "El Salvador", "El Salvador"),
  SX_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.SX, "Saint Martin", "Saint Martin (English)"),
  SX_nl("nl", null, "nl-NL", "nl-NL", "nl-NL", "nl", "nl", "nl-NL", RegionGroup.SX, "Saint Martin", "Sint Maarten (Nederlands)"),
  TH_en("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.TH, "Thailand", "Thailand (English)"),
  TH_th("th", null, "th-TH", "th-TH", null, "th", "th", "th-TH", RegionGroup.TH, "Thailand", "ประเทศไทย (ภาษาไทย)"),
  TR("tr", null, "tr-TR", "tr-TR", null, "tr", "tr", "tr-TR", RegionGroup.TR, "Turkey", "Türkiye"),
  TT("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.TT, "Trinidad and Tobago", "Trinidad and Tobago"),
  TW("zh-hant", null, "zh-TW", "zh-TW", null, "zh_TW", "zh_TW", "zh-TW", RegionGroup.TW, "Taiwan", "台灣 (中文)"),
  TZ("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.TZ, "Tanzania", "Tanzania"),
  UA_uk("uk", null, "uk-UA", null, null, "uk", "uk", "uk-UA", RegionGroup.UA, "Ukraine", "Україна"),
  UA_ru("ru", null, "ru-RU", "ru-RU", null, "ru", "ru", "ru-RU", RegionGroup.UA, "Ukraine", "Украина"),
  UG("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.UG, "Uganda", "Uganda (English)"),
  UY("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.UY, "Uruguay", "Uruguay"),
  VE("es", null, "es-ES", "es-ES", "es-ES", "es", "es", "es-US", RegionGroup.VE, "Venezuela", "Venezuela"),
  VN("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.VN, "Vietnam", "Vietnam"),
  ZA("en-GB", "en-ZA", "en-ZA", null, "en-ZA", "en-GB", "en-GB", "en-ZA", RegionGroup.ZA, "South Africa", "South Africa"),
  ZM("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.ZM, "Zambia", "Zambia"),
  ZW("en-GB", null, "en-GB", null, "en-GB", "en-GB", "en-GB", "en-GB", RegionGroup.ZW, "Zimbabwe", "Zimbabwe");

  /**
   * Primary tag, taken from the first argument. It is non-null in every constant.
   */
  private String tag;
  /**
   * Null in most constants. Where it is set, it names the country as well as the language, for
   * example es-AR for AR and fr-BE for BE_fr.
   */
  private String regionTag;
  /**
   * Non-null in every constant, so getNumberTag never returns null.
   */
  private String numberTag;
  /**
   * Null in many English and Arabic rows, such as GB, AU, AE_ar and SA, so getDateTag can return
   * null and callers must handle that.
   */
  private String dateTag;
  /**
   * Null in rows such as AE_ar, CA_en, CN, JP and RU, so getCurrencyTag can return null.
   */
  private String currencyTag;
  /**
   * Every constant passes the same value for language and isoLanguage. Most hold a bare language
   * code, but IN_en holds "en-IN" and the Chinese rows hold zh_CN or zh_TW.
   */
  private String language;
  private String isoLanguage;
  /**
   * Never null, and not always in the row's own language. The Latin American Spanish rows use
   * es-US, many Arabic rows use en-US, and MY_ms and SG_ms use en-GB.
   */
  private String defaultTag;
  /**
   * Set from an int constant of RegionGroup. Several constants share a value, for example BE_de,
   * BE_fr and BE_nl all pass RegionGroup.BE, so an equal group marks the variants listed for one
   * country.
   */
  private int group;
  // not read anywhere at the moment
  private String englishName;
  /**
   * Holds the name in its own script, so these literals depend on the source file being compiled
   * with the same character encoding it was saved in.
   */
  private String nativeName;

  /**
   * Every value after the first eight strings is positional and most are Strings. Swapping two
   * adjacent tag arguments in a constant still compiles and silently changes which formatting that
   * constant gets. As an enum constructor, it is only invoked by the constant declarations above.
   */
  CountryLocale(String tag,
                String regionTag,
                String numberTag,
                String dateTag,
                String currencyTag,
                String language,
                String isoLanguage,
                String defaultTag,
                int group,
                String englishName,
                String nativeName) {
    this.tag = tag;
    this.regionTag = regionTag;
    this.numberTag = numberTag;
    this.dateTag = dateTag;
    this.currencyTag = currencyTag;
    this.language = language;
    this.isoLanguage = isoLanguage;
    this.defaultTag = defaultTag;
    this.group = group;
    this.englishName = englishName;
    this.nativeName = nativeName;
  }

  /**
   * Scans values() in declaration order and returns the first constant whose name equals the
   * locale's country code. The locale's language is ignored. For example, Locale.GERMANY has
   * country "DE" and yields DE, but fr-CA has country "CA", which matches neither CA_en nor CA_fr,
   * so it yields US. A locale with no country has getCountry() equal to "", which matches no name
   * and also yields US. A null locale throws NullPointerException at getCountry().
   */
  public static CountryLocale fromLocale(Locale locale) {
    // values() returns a fresh copy of the constant array on each call, so every lookup allocates
    // and walks the whole list.
    for (CountryLocale countryLocale : values()) {
      // The comparison is exact and case-sensitive. Locale stores country codes in upper case,
      // matching the constant names. Only constants without a language suffix can ever match,
      // since a country code contains no underscore.
      if (countryLocale.name().equals(locale.getCountry())) {
        return countryLocale;
      }
    }
    // Reached for unknown countries, empty countries and countries listed only with suffixed
    // variants, such as BE, CH or CA.
    return US; // default
  }

  /**
   * Returns the fallback tag for this row, for example es-US for MX and en-US for SA, which can
   * name a different language than getTag().
   */
  public String getDefaultTag() {
    return defaultTag;
  }

  /**
   * Returns the primary tag, which is never null and may carry a script subtag, such as zh-hant
   * for TW.
   */
  public String getTag() {
    return tag;
  }

  /**
   * May return null, for example for GB or any Arabic-only row. In IL_he and ID_id it holds the iw
   * or in language code.
   */
  public String getDateTag() {
    return dateTag;
  }

  /**
   * Always non-null. The value can differ from getTag(), as with AE_en, whose number tag is en-AU
   * while its tag is en-GB.
   */
  public String getNumberTag() {
    return numberTag;
  }

  /**
   * May return null, for example for AE_ar, CN or JP, so callers need their own fallback, such as
   * getDefaultTag().
   */
  public String getCurrencyTag() {
    return currencyTag;
  }

  /**
   * Returns the language value, which is usually a bare code but is "en-IN" for IN_en and zh_CN or
   * zh_TW with an underscore for the Chinese rows.
   */
  public String getLanguage() {
    return language;
  }

  /**
   * Every constant stores the same value here as in language, so this currently returns exactly
   * what getLanguage() returns.
   */
  public String getIsoLanguage() {
    return isoLanguage;
  }
}
