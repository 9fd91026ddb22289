// Replacement for every server the app talks to (deals and coupons portals, push, short links, tracking, IP look-up, chat)
// and a plain stand-in of the external offers service (an ad service, not rebuilt).
// One process: HTTPS on ports 443 and 3000 (socket.io shares 3000; certificate made by stubs/serve), HTTP on port 80 for
// the pictures and pages the answers link to, virtual hosts by the Host header.
// State lives in memory, seeded from seed.json or from the file named by the first argument.
'use strict';
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const DEALS = 'http://www.deals-portal.example';
const COUPONS = 'http://www.coupons-portal.example';
const SHORT = 'http://short-links.example';
const ANNECY = 'https://api.annecy.media';
const PAGE_SIZE = 10;
const CHAT_HISTORY = 150;
const TRACK_DELAY = 3600; // seconds the app waits before it sends the next tracking session

// ---------------------------------------------------------------------------------------------
// Dates: the portals speak Berlin local time "yyyy-MM-dd HH:mm:ss", the chat ISO-8601 UTC.

const berlinParts = new Intl.DateTimeFormat('en-GB', {
    timeZone: 'Europe/Berlin', hourCycle: 'h23', year: 'numeric', month: '2-digit', day: '2-digit',
    hour: '2-digit', minute: '2-digit', second: '2-digit',
});
function berlin(date) {
    const p = Object.fromEntries(berlinParts.formatToParts(date).map(x => [x.type, x.value]));
    return `${p.year}-${p.month}-${p.day} ${p.hour}:${p.minute}:${p.second}`;
}
function gmt(date) { return date.toISOString().slice(0, 19).replace('T', ' '); }
function parseBerlin(text) {
    const asUtc = Date.parse(text.replace(' ', 'T') + 'Z');
    let t = asUtc;
    for (let i = 0; i < 2; i++) t = asUtc - (Date.parse(berlin(new Date(t)).replace(' ', 'T') + 'Z') - t);
    return new Date(t);
}

// ---------------------------------------------------------------------------------------------
// State, seeded from the data file

const seedFile = path.resolve(process.argv[2] || path.join(__dirname, 'seed.json'));
const seed = JSON.parse(fs.readFileSync(seedFile, 'utf8'));
const imageDir = path.join(__dirname, 'images');

const categories = seed.categories;
const categoriesDate = seed.categories_date;
const deals = seed.deals.map(d => ({ ...d, date: parseBerlin(d.date), likes: new Set(), clicks: 0 }));
const coupons = seed.coupons.map(c => ({ ...c, date: parseBerlin(c.date), clicks: 0 }));
const promotions = seed.promotions.map(p => ({ ...p, date: parseBerlin(p.date) }));
const prizes = seed.prizes.map(p => ({ ...p }));
const creditRules = seed.credit_rules;
const users = [];
const avatars = new Map();          // file name -> { type, data }
const resetKeys = new Map();        // key -> user
const comments = [];
const chat = [];
const blockedChat = new Set();      // "user:<deals id>" or "guest:<name>"
const pushTokens = new Map();       // token_id -> { token, bundle, os, name, meta }
const legacyTokens = new Set(seed.legacy_device_tokens || []);
const shortLinks = new Map();       // code -> { url, hits }
const trackSessions = [];
const prizeRequests = [];
let nextUserId = 101, nextDealsUserId = 2001, nextComment = 1, nextChat = 1, nextToken = 1;

function hashPassword(password, salt = crypto.randomBytes(8).toString('hex')) {
    return `$S$${salt}$` + crypto.createHash('sha256').update(salt + password).digest('hex');
}
function checkPassword(user, password) {
    return hashPassword(password, user.pass.split('$')[2]) === user.pass;
}
function createUser({ login, email, password, display_name, admin = false, registered = new Date() }) {
    const user = {
        id: nextUserId++, deals_id: nextDealsUserId++, login, email, pass: hashPassword(password),
        display_name: display_name || login, admin, registered, image_url: '', avatar: null, fb_id: null,
        devices: new Set(), server_hash: null, credits: [], credit_update: new Date(), participated: new Set(),
    };
    users.push(user);
    return user;
}
for (const u of seed.users) createUser({ ...u, registered: parseBerlin(u.registered) });
const userByLogin = login => users.find(u => u.login.toLowerCase() === String(login).toLowerCase());

for (const c of seed.comments) {
    comments.push({ id: c.id || nextComment, post_id: c.post_id, parent: c.parent || 0, user: c.login ? userByLogin(c.login) : null,
        guest_name: c.guest_name || '', content: c.content, date: parseBerlin(c.date), ip: '' });
    nextComment = Math.max(nextComment, (c.id || nextComment) + 1);
}
for (const m of seed.chat) {
    const date = new Date(m.date);
    chat.push({ identifier: nextChat++, text: m.text, user: m.login ? userByLogin(m.login) : null,
        guest_name: m.guest_name || '', ip: '', block: 0, createdAt: date, updatedAt: date });
}

// ---------------------------------------------------------------------------------------------
// JSON shapes the app reads

const escapeHtml = s => String(s).replace(/[&<>"']/g, c => `&#${c.charCodeAt(0)};`);
const image = (base, name) => name ? `${base}/images/${name}` : '';
function pngSize(name) {
    try {
        const head = fs.readFileSync(path.join(imageDir, name)).subarray(16, 24);
        return [head.readUInt32BE(0), head.readUInt32BE(4)];
    } catch (e) { return [600, 400]; }
}

function userInfo(user, site) {
    const id = site === 'deals' ? user.deals_id : user.id;
    return {
        ID: id,
        data: {
            ID: String(id), user_login: user.login, user_pass: user.pass, user_nicename: user.login.toLowerCase().replace(/[^a-z0-9_-]/g, '-'),
            user_email: user.email, user_url: '', user_registered: user.registered.toISOString(), user_activation_key: '',
            user_status: '0', display_name: user.display_name, image_url: user.image_url,
        },
        caps: user.admin ? { editor: true } : { subscriber: true },
        cap_key: 'wp_capabilities',
        roles: [user.admin ? 'editor' : 'subscriber'],
        allcaps: user.admin ? { read: true, level_0: true, level_1: true, level_7: true, edit_posts: true, moderate_comments: true, editor: true }
            : { read: true, level_0: true, subscriber: true, edit_posts: false },
        filter: null,
    };
}

function categoryJson(c) {
    const count = deals.filter(d => d.categories.includes(c.term_id)).length;
    return { term_id: c.term_id, cat_ID: c.term_id, name: c.name, slug: c.slug, description: c.description || '',
        parent: c.parent, category_parent: c.parent, count, category_count: count, taxonomy: 'category' };
}

function dealJson(d) {
    return {
        post_id: String(d.id), post_date: berlin(d.date), post_title: d.title, blog_name: 'Dealbunny Deals',
        post_thumbnail: image(DEALS, d.image), post_image: image(DEALS, d.image), post_permalink: `${DEALS}/deal/${d.id}/`,
        post_data: {
            item_content_link: `${DEALS}/app/deal/${d.id}/`, clickout_link: `${DEALS}/app/clickout/deal/${d.id}/`,
            comment_count: String(comments.filter(c => c.post_id === d.id).length), highlight: d.highlight || null,
            liked: String(d.likes.size), shop: d.shop,
        },
        categories: d.categories.map(id => categories.find(c => c.term_id === id)).filter(Boolean)
            .map(c => ({ term_id: c.term_id, name: c.name, slug: c.slug })),
    };
}

function couponJson(c) {
    return {
        coupon_id: c.id, parent_id: c.shop_id, coupon_title: c.title, coupon_date: berlin(c.date), coupon_key: `coupon-${c.id}`,
        coupon_thumbnail: image(COUPONS, c.image), coupon_link: `${COUPONS}/coupon/${c.id}/`,
        coupon_data: {
            value: c.value, value_highlight: c.value_highlight, coupon_code: c.code,
            item_content_link: `${COUPONS}/app/coupon/${c.id}/`, clickout_link: `${COUPONS}/app/clickout/coupon/${c.id}/`,
        },
        post: { post_id: c.shop_id, blog_name: 'Dealbunny Gutscheine',
            postbuckets: c.buckets.map(b => ({ postbucket_name: b, blog_name: 'Dealbunny Gutscheine' })) },
    };
}

function promotionJson(p) {
    const [width, height] = pngSize(p.image);
    return {
        post_id: p.id, post_title: p.title, post_date: berlin(p.date), blog_name: 'Dealbunny Gutscheine',
        post_image: image(COUPONS, p.image), post_thumbnail: image(COUPONS, p.image), post_permalink: `${COUPONS}/promotion/${p.id}/`,
        postbuckets: [{ postbucket_name: 'campaign_bucket', blog_name: 'Dealbunny Gutscheine' }],
        post_data: {
            item_content_link: `${COUPONS}/app/promotion/${p.id}/`,
            clickout_link: `${COUPONS}/app/clickout/promotion/${p.id}/?user_id={user_id}`,
            force_user_recommendation: p.force_recommendation ? '1' : '0', show_campaignCell2: p.cell,
            image_width: width, image_height: height, subtitle: p.subtitle, highlight: p.highlight,
            comment_count: 0, comment_disable: 1, open_in_safari: '0',
        },
    };
}

function commentJson(c, position) {
    const author = c.user ? c.user.display_name : c.guest_name;
    return {
        comment_ID: String(c.id), comment_post_ID: String(c.post_id), comment_parent: String(c.parent),
        user_id: String(c.user ? c.user.deals_id : 0), comment_author: author, comment_author_email: c.user ? c.user.email : '',
        comment_author_url: '', comment_author_IP: c.ip, comment_date: berlin(c.date), comment_date_gmt: gmt(c.date),
        comment_content: `<p>${escapeHtml(c.content).replace(/\n/g, '<br>')}</p>`, comment_karma: '0', comment_approved: '1',
        comment_agent: '', comment_type: '', user_imageUrl: c.user ? c.user.image_url : '',
        comment_position: position, comment_rang: c.parent ? 1 : 0, blog_name: 'Dealbunny Deals',
        post: { blog_name: 'Dealbunny Deals', post_id: String(c.post_id) },
    };
}

function chatJson(m) {
    return {
        identifier: m.identifier, text: m.text, guest_name: m.guest_name,
        user_member: m.user ? (m.user.admin ? 'Crew' : 'Mitglied') : 'Gast',
        user: m.user ? { ID: m.user.deals_id, display_name: m.user.display_name, imageUrl: m.user.image_url, user_email: m.user.email } : null,
        createdAt: m.createdAt.toISOString(), updatedAt: m.updatedAt.toISOString(), ip_address: m.ip, block: m.block,
    };
}

// ---------------------------------------------------------------------------------------------
// Request plumbing

class HttpError extends Error {
    constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        req.on('data', c => { size += c.length; if (size > 10e6) req.destroy(); else chunks.push(c); });
        req.on('end', () => resolve(Buffer.concat(chunks)));
        req.on('error', reject);
    });
}

// multipart/form-data: text fields into params, file parts into files
function parseMultipart(body, boundary, params, files) {
    const delimiter = Buffer.from('\r\n--' + boundary);
    let pos = body.indexOf('--' + boundary);
    while (pos >= 0) {
        const start = pos + delimiter.length - 2;
        if (body.toString('latin1', start, start + 2) === '--') break;
        const headEnd = body.indexOf('\r\n\r\n', start);
        if (headEnd < 0) break;
        const next = body.indexOf(delimiter, headEnd);
        const head = body.toString('utf8', start, headEnd);
        const data = body.subarray(headEnd + 4, next < 0 ? body.length : next);
        const name = /name="([^"]*)"/i.exec(head);
        const filename = /filename="([^"]*)"/i.exec(head);
        if (name && filename) files[name[1]] = { filename: filename[1], data };
        else if (name) params[name[1]] = data.toString('utf8');
        pos = next < 0 ? -1 : next + 2;
    }
}

async function readParams(req, url) {
    const params = Object.fromEntries(url.searchParams);
    const files = {};
    const body = await readBody(req);
    const type = req.headers['content-type'] || '';
    const boundary = /boundary=(?:"([^"]+)"|([^;]+))/.exec(type);
    if (type.startsWith('multipart/form-data') && boundary) parseMultipart(body, boundary[1] || boundary[2], params, files);
    else if (body.length) Object.assign(params, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
    return { params, files };
}

function siteOf(host) {
    host = host.replace(/:\d+$/, '').toLowerCase();
    if (/(^|\.)deals-portal\.example$/.test(host)) return 'deals';
    if (/(^|\.)coupons-portal\.example$/.test(host)) return 'coupons';
    return { 'push.service-host.example': 'push', 'short-links.example': 'short', 'analytics.tracker.example': 'track',
        'ip.lookup-service.example': 'ip', 'www.gutscheinrausch.de': 'shops', 'api.annecy.media': 'annecy' }[host] || null;
}

function clientIp(req) { return (req.socket.remoteAddress || '').replace(/^::ffff:/, ''); }

function paginate(list, page) {
    const p = Math.max(1, parseInt(page, 10) || 1);
    return { post_count: String(list.length), last_page: String(Math.max(1, Math.ceil(list.length / PAGE_SIZE))), first: p === 1,
        items: list.slice((p - 1) * PAGE_SIZE, p * PAGE_SIZE) };
}
const stripTags = s => String(s).replace(/<[^>]*>/g, ' ');
const matches = (search, ...texts) => !search || texts.some(t => stripTags(t).toLowerCase().includes(search.toLowerCase()));

// ---------------------------------------------------------------------------------------------
// Deals portal

function categoryIds(param) {
    if (!param || param === 'all') return null;
    const ids = new Set(String(param).split(',').map(Number).filter(Boolean));
    for (let grew = true; grew;) {   // a category includes its sub-categories
        grew = false;
        for (const c of categories) if (ids.has(c.parent) && !ids.has(c.term_id)) { ids.add(c.term_id); grew = true; }
    }
    return ids;
}

function listDeals(p) {
    const cats = categoryIds(p.categories);
    const list = deals
        .filter(d => !p.postbucket_name || d.buckets.includes(p.postbucket_name))
        .filter(d => !cats || d.categories.some(id => cats.has(id)))
        .filter(d => matches(p.search, d.title, d.content, d.shop))
        .sort((a, b) => b.date - a.date);
    const page = paginate(list, p.page);
    return { success: true, results: { post_count: page.post_count, last_page: page.last_page, posts: page.items.map(dealJson) } };
}

function listPromotions(p) {
    const user = users.find(u => String(u.id) === p.user_id);
    let list;
    if (p.postbucket_name === 'campaign_participated') list = user ? promotions.filter(x => user.participated.has(x.id)) : [];
    else if (!p.postbucket_name || p.postbucket_name === 'campaign_bucket') list = promotions;
    else list = [];
    const offers = Boolean(seed.annecy) && list === promotions;
    list = list.filter(x => matches(p.search, x.title, x.subtitle, x.content)).sort((a, b) => b.date - a.date);
    const page = paginate(list, p.page);
    // the outside offers are added below the first page of the promotions
    return { success: true, annecy: offers && page.first,
        results: { post_count: page.post_count, last_page: page.last_page, posts: page.items.map(promotionJson) } };
}

function dealsUser(id, hash) {
    const user = users.find(u => String(u.deals_id) === String(id));
    if (!user || (hash !== undefined && user.pass !== hash)) fail(403, 'Benutzer oder Passwort ungültig');
    return user;
}

function listComments(p) {
    const deal = deals.find(d => String(d.id) === p.post_id) || fail(404, 'Deal nicht gefunden');
    let list = comments.filter(c => c.post_id === deal.id).sort((a, b) => a.date - b.date);
    if (p.allComments !== '1') list = list.slice(-10);
    return { success: true, results: { comments: list.map(commentJson) } };
}

function writeComment(p, req) {
    if (p.do !== 'addComment') fail(400, 'Unbekannte Aktion');
    const deal = deals.find(d => String(d.id) === p.post_id) || fail(404, 'Deal nicht gefunden');
    let user = null, guest = '';
    if (p.user_id && p.user_id !== '0') user = dealsUser(p.user_id, p.password_hash || '');
    else if (!(guest = (p.guest_name || '').trim())) fail(403, 'Bitte melde dich an oder gib einen Gastnamen an');
    const text = (p.message || '').trim() || fail(400, 'Der Kommentar ist leer');
    const parent = parseInt(p.comment_parent_id, 10) || 0;
    if (parent && !comments.some(c => c.id === parent && c.post_id === deal.id)) fail(400, 'Antwort auf unbekannten Kommentar');
    // a repeated request (the client retries on dropped connections) does not make a second comment
    const recent = comments.find(c => c.post_id === deal.id && c.user === user && c.guest_name === guest && c.content === text
        && c.parent === parent && Date.now() - c.date < 10000);
    const comment = recent || { id: nextComment++, post_id: deal.id, parent, user, guest_name: guest, content: text, date: new Date(), ip: clientIp(req) };
    if (!recent) comments.push(comment);
    return { success: true, results: { comment: commentJson(comment, comments.filter(c => c.post_id === deal.id).length - 1) } };
}

function like(p) {
    if (p.action !== 'wp_ulike_process' || p.type !== 'likeThis') fail(400, 'Unbekannte Aktion');
    const deal = deals.find(d => String(d.id) === p.id) || fail(404, 'Deal nicht gefunden');
    const user = dealsUser(p.user_id);
    const already = deal.likes.has(user.deals_id);
    deal.likes.add(user.deals_id);
    return { success: true, status: already ? 'already_liked' : 'liked', count: String(deal.likes.size) };
}

function chatHistory() {
    return chat.filter(m => !m.block && !blockedChat.has(chatAuthor(m))).slice(-CHAT_HISTORY).map(chatJson);
}
const chatAuthor = m => m.user ? `user:${m.user.deals_id}` : `guest:${m.guest_name.toLowerCase()}`;

function chatCreate(p, req) {
    const text = (p.text || '').trim() || fail(400, 'Die Nachricht ist leer');
    let user = null, guest = '';
    if (p.user_id) user = dealsUser(p.user_id);
    else if (!(guest = (p.guest_name || '').trim())) fail(403, 'Bitte melde dich an oder gib einen Gastnamen an');
    const now = new Date();
    const message = { identifier: nextChat++, text: escapeHtml(text.slice(0, 1000)), user, guest_name: guest, ip: clientIp(req),
        block: 0, createdAt: now, updatedAt: now };
    if (blockedChat.has(chatAuthor(message))) fail(403, 'Du bist im Chat gesperrt');
    chat.push(message);
    io.emit('chat message', chatJson(message));
    return { success: true, message: chatJson(message) };
}

function chatModerate(p, blockAuthor) {
    const message = chat.find(m => String(m.identifier) === p.id) || fail(404, 'Nachricht nicht gefunden');
    if (blockAuthor) blockedChat.add(chatAuthor(message));
    else message.block = 1;
    message.updatedAt = new Date();
    io.emit('chat refresh');
    return { success: true, id: message.identifier, blocked: blockAuthor ? chatAuthor(message) : undefined };
}

// ---------------------------------------------------------------------------------------------
// Coupons portal: accounts

const USERNAME = /^[A-Za-z0-9_.\-@ ]{3,30}$/;
const EMAIL = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
const emailTaken = email => users.some(u => u.email && u.email.toLowerCase() === email.toLowerCase());
const siteOfHost = host => siteOf(String(host || '').replace(/^https?:\/\//, '').replace(/\/.*$/, ''));
const userAnswer = (user, host) => ({ success: true, result: { user_info: userInfo(user, siteOfHost(host) === 'deals' ? 'deals' : 'coupons') } });
const refused = message => ({ success: false, result: { message } });

function accountUser(id, hash) {
    const user = users.find(u => String(u.id) === String(id));
    return user && user.pass === hash ? user : null;
}

function uniqueLogin(name) {
    const umlaut = { ä: 'ae', ö: 'oe', ü: 'ue', Ä: 'Ae', Ö: 'Oe', Ü: 'Ue', ß: 'ss' };
    const base = (name || 'nutzer').replace(/[äöüÄÖÜß]/g, c => umlaut[c]).replace(/[^A-Za-z0-9_.\-]/g, '').slice(0, 24) || 'nutzer';
    let login = base;
    for (let i = 2; userByLogin(login); i++) login = base + i;
    return login;
}

const userActions = {
    login(p) {
        const name = (p.creditial || '').trim();
        const user = name && (userByLogin(name) || users.find(u => u.email.toLowerCase() === name.toLowerCase()));
        if (!user || !p.password || !checkPassword(user, p.password)) return refused('Benutzername oder Passwort ist falsch.');
        if (p.udid) user.devices.add(p.udid);
        return userAnswer(user);
    },
    register(p) {
        const username = (p.username || '').trim(), email = (p.email || '').trim();
        const errors = [];
        if (!USERNAME.test(username)) errors.push('Der Benutzername muss 3 bis 30 Zeichen lang sein (Buchstaben, Ziffern, _ . - @).');
        else if (userByLogin(username)) errors.push('Dieser Benutzername ist bereits vergeben.');
        if (!EMAIL.test(email)) errors.push('Bitte gib eine gültige E-Mail-Adresse ein.');
        else if (emailTaken(email)) errors.push('Diese E-Mail-Adresse wird bereits verwendet.');
        if ((p.password || '').length < 6) errors.push('Das Passwort muss mindestens 6 Zeichen lang sein.');
        else if (p.password !== p.password2) errors.push('Die Passwörter stimmen nicht überein.');
        if (p.terms !== '1') errors.push('Bitte akzeptiere die Nutzungsbedingungen.');
        if (errors.length) return { success: false, result: { errors } };
        const user = createUser({ login: username, email, password: p.password });
        if (p.udid) user.devices.add(p.udid);
        return userAnswer(user);
    },
    facebookLogin(p) {
        let fb;
        try { fb = JSON.parse(p.resultLogin); } catch (e) { fb = null; }
        if (!fb || !fb.id) return refused('Facebook-Anmeldung fehlgeschlagen.');
        const email = EMAIL.test(fb.email || '') ? fb.email : '';
        let user = users.find(u => u.fb_id === String(fb.id)) || (email && users.find(u => u.email.toLowerCase() === email.toLowerCase()));
        if (!user) user = createUser({ login: uniqueLogin(fb.name), email, password: crypto.randomBytes(12).toString('hex'), display_name: fb.name });
        user.fb_id = String(fb.id);
        if (p.udid) user.devices.add(p.udid);
        return userAnswer(user);
    },
    userinfoByHost(p) {
        const user = userByLogin(p.username || '');
        if (!user || user.pass !== p.password_hash) return refused('Benutzer oder Passwort ungültig.');
        if (!siteOfHost(p.host)) return refused('Unbekannte Seite.');
        return userAnswer(user, p.host);
    },
    edit(p) {
        const user = accountUser(p.user_id, p.password_hash);
        if (!user) return refused('Benutzer oder Passwort ungültig.');
        if (p.password && p.password.length < 6) return refused('Das Passwort muss mindestens 6 Zeichen lang sein.');
        const nickname = (p.user_nickname || '').trim();
        if (nickname) user.display_name = nickname.slice(0, 50);
        if (p.password) user.pass = hashPassword(p.password);
        return userAnswer(user);
    },
    saveUserImage(p, files) {
        const user = users.find(u => u.email && u.email.toLowerCase() === String(p.email || '').toLowerCase());
        if (!user || user.pass !== p.password) return refused('Benutzer oder Passwort ungültig.');
        const file = files.avatar;
        const type = file && (file.data[0] === 0xff && file.data[1] === 0xd8 ? 'image/jpeg'
            : file.data.subarray(1, 4).toString() === 'PNG' ? 'image/png' : null);
        if (!type) return refused('Kein Bild empfangen.');
        if (user.avatar) avatars.delete(user.avatar);
        user.avatar = `${user.id}-${Date.now()}.${type === 'image/png' ? 'png' : 'jpg'}`;
        avatars.set(user.avatar, { type, data: Buffer.from(file.data) });
        user.image_url = `${COUPONS}/uploads/avatars/${user.avatar}`;
        return userAnswer(user);
    },
    removeImage(p) {
        const user = accountUser(p.user_id, p.password_hash);
        if (!user) return refused('Benutzer oder Passwort ungültig.');
        if (user.avatar) avatars.delete(user.avatar);
        user.avatar = null;
        user.image_url = '';
        return userAnswer(user);
    },
    lostPassword(p) {
        const name = (p.email || '').trim();
        const user = name && (users.find(u => u.email.toLowerCase() === name.toLowerCase()) || userByLogin(name));
        if (!user || !user.email) return refused('Zu dieser E-Mail-Adresse gibt es kein Konto.');
        const key = crypto.randomBytes(10).toString('hex');
        resetKeys.set(key, user);
        console.log(`[mail] an ${user.email}: Passwort zurücksetzen: ${COUPONS}/app/resetpass/?key=${key}`);
        return { success: true, result: { message: `Wir haben dir eine E-Mail an ${user.email} geschickt.` } };
    },
    logout(p) {
        const user = users.find(u => String(u.id) === p.user_id);
        if (user && p.udid) user.devices.delete(p.udid);
        return { success: true, result: { message: 'Abgemeldet' } };
    },
};

// ---------------------------------------------------------------------------------------------
// Coupons portal: credits

function addCredits(user, key, value, title, extras) {
    const now = new Date();
    user.credits.push({ key, value, title, date: now, extras: extras == null ? null : String(extras) });
    user.credit_update = now;
}
const balance = user => user.credits.reduce((sum, c) => sum + c.value, 0);
const creditStatus = user => ({ credit_count: balance(user), credit_count_all: String(balance(user)), update_date: berlin(user.credit_update) });

// why a key is not granted now, or null when it is
function creditRefusal(user, key, extras) {
    const granted = user.credits.filter(c => c.key === key);
    if (key === 'daily_login') return granted.some(c => berlin(c.date).slice(0, 10) === berlin(new Date()).slice(0, 10)) ? 'Heute schon erhalten' : null;
    if (key === 'comment_item') return comments.filter(c => c.user === user).length > granted.length ? null : 'Kein neuer Kommentar';
    if (key === 'dblike_item') {
        const deal = deals.find(d => String(d.id) === String(extras));
        if (!deal || !deal.likes.has(user.deals_id)) return 'Deal nicht geliked';
        return granted.some(c => c.extras === String(extras)) ? 'Für diesen Deal schon erhalten' : null;
    }
    return 'Diese Credits gibt es nicht über die App';
}

const creditActions = {
    creditStatus: user => ({ success: true, results: creditStatus(user) }),
    getCredits(user, p) {
        const page = Math.max(0, parseInt(p.page, 10) || 0), size = 20;
        const list = user.credits.slice().reverse();
        return { success: true, results: { page, last_page: Math.max(0, Math.ceil(list.length / size) - 1),
            credits: list.slice(page * size, (page + 1) * size).map(c => ({ ...c, date: berlin(c.date) })) } };
    },
    getServerHash(user) {
        user.server_hash = user.server_hash || crypto.randomBytes(16).toString('hex');
        return { success: true, results: { hash: user.server_hash } };
    },
    addCredit(user, p) {
        const rule = creditRules[p.credit_key] || fail(400, 'Unbekannter Credit-Schlüssel');
        const refusal = creditRefusal(user, p.credit_key, p.extras);
        if (!refusal) addCredits(user, p.credit_key, rule.value, rule.title, p.extras);
        const status = { key: p.credit_key, title: rule.title, ...creditStatus(user) };
        if (refusal) { delete status.credit_count; status.message = refusal; }   // no credit_count: the app shows no toast
        else status.credit_count = rule.value;
        return { success: true, results: { creditStatus: status } };
    },
    requestPrize(user, p) {
        const prize = prizes.find(x => String(x.id) === p.prize_id);
        const refuse = message => ({ success: true, results: { success: false, message, creditStatus: creditStatus(user) } });
        if (!prize) return refuse('Diese Prämie gibt es nicht.');
        if (String(prize.credits) !== p.credits) return refuse('Der Preis dieser Prämie hat sich geändert.');
        if (prize.stock <= 0) return refuse('Diese Prämie ist leider vergriffen.');
        if (balance(user) < prize.credits) return refuse(`Dir fehlen ${prize.credits - balance(user)} Credits.`);
        prize.stock--;
        addCredits(user, 'prize', -prize.credits, `Eingelöst: ${prize.title}`, prize.id);
        prizeRequests.push({ user: user.id, prize: prize.id, date: new Date() });
        return { success: true, results: { success: true, creditStatus: { title: 'Glückwunsch!',
            subtitle: `Deine Prämie „${prize.title}“ kommt per E-Mail an ${user.email}.`, ...creditStatus(user) } } };
    },
};

function credit(p) {
    if (p.do === 'getCampaignStatus') {   // sent without password_hash
        const user = users.find(u => String(u.id) === p.user_id);
        const promo = promotions.find(x => String(x.id) === p.campaign_id);
        if (!promo) return { success: false, results: { enable: false, title: 'Diese Aktion gibt es nicht mehr.' } };
        if (!user) return { success: false, results: { enable: false, title: 'Bitte melde dich an.' } };
        const done = user.participated.has(promo.id) && !promo.repeatable;
        return { success: true, results: { enable: !done, campaign_btn_title: promo.button_title,
            title: done ? 'Du hast an dieser Aktion bereits teilgenommen.' : promo.subtitle } };
    }
    const action = creditActions[p.do] || fail(400, 'Unbekannte Aktion');
    const user = accountUser(p.user_id, p.password_hash) || fail(403, 'Benutzer oder Passwort ungültig');
    if ((p.do === 'addCredit' || p.do === 'requestPrize') && (!user.server_hash || p.server_hash !== user.server_hash)) fail(403, 'Ungültiger Server-Hash');
    return action(user, p);
}

// ---------------------------------------------------------------------------------------------
// Push service, short links, tracking

const pushActions = {
    registerDeviceToken(p) {
        const token = (p.deviceToken || '').trim() || fail(400, 'deviceToken fehlt');
        let id = [...pushTokens].find(([, t]) => t.token === token && t.bundle === p.bundleIdentifier)?.[0];
        const isNew = !id;
        if (isNew) {
            id = String(nextToken++);
            pushTokens.set(id, { token, bundle: p.bundleIdentifier || '', os: p.os || '', name: p.device_name || '', meta: {} });
        }
        return { success: true, token_id: id, new: isNew };
    },
    saveTokenMetaData(p) {
        const entry = pushTokens.get(p.token_id) || fail(404, 'Unbekannte token_id');
        let data;
        try { data = JSON.parse(p.data); } catch (e) { data = null; }
        if (!data || typeof data !== 'object' || Array.isArray(data)) fail(400, 'data muss ein JSON-Objekt sein');
        Object.assign(entry.meta, data);
        return { success: true, token_id: p.token_id, data: entry.meta };
    },
    getTokenMetaData(p) {
        const entry = pushTokens.get(p.token_id) || fail(404, 'Unbekannte token_id');
        if (p.meta_key) return { success: true, token_id: p.token_id, meta_key: p.meta_key, meta_value: entry.meta[p.meta_key] ?? null };
        return { success: true, token_id: p.token_id, data: entry.meta };
    },
};

function shorten(p) {
    const url = (p.url || '').trim();
    if (!/^https?:\/\/\S+$/.test(url)) fail(400, 'Ungültige URL');
    let code = [...shortLinks].find(([, l]) => l.url === url)?.[0];
    while (!code) {
        const candidate = crypto.randomBytes(4).toString('base64url').slice(0, 6);
        if (!shortLinks.has(candidate)) { code = candidate; shortLinks.set(code, { url, hits: 0 }); }
    }
    return { success: true, status: 'success', url, shorturl: `${SHORT}/${code}` };
}

function track(p, req) {
    if (!p.token) fail(400, 'token fehlt');
    trackSessions.push({ token: p.token, device_name: p.device_name, device_type: p.device_type, device_version: p.device_version,
        advertising_identifier: p.advertising_identifier, language: p.language, ip: clientIp(req), date: new Date() });
    return { success: true, session: trackSessions.length, delay: TRACK_DELAY };
}

// ---------------------------------------------------------------------------------------------
// Offers service stand-in: the seed's offers for one device; a lazy offer is listed with a lazy_id
// and shown only once its lazy call confirms that it is available.

const lazyId = (adid, offer) => crypto.createHash('sha1').update(`${adid}:${offer.id}`).digest('hex').slice(0, 16);

function offers(p) {
    const adid = p.advertiser_id || '';
    const list = (seed.annecy_offers || []).map(o => ({
        title: o.title, text: o.text, credits: o.credits, image_url: image(ANNECY, o.image),
        tracking_url: `${ANNECY}/click/${o.id}?advertiser_id=${encodeURIComponent(adid)}&user_id={user_id}` + (o.lazy ? '&click_id={click_id}' : ''),
        ...(o.lazy ? { lazy: true, lazy_id: lazyId(adid, o) } : {}),
    }));
    const lazy = list.filter(o => o.lazy).map(o => o.lazy_id);
    return { data: { offers: list,
        lazy_calls: lazy.length ? [`${ANNECY}/lazy?advertiser_id=${encodeURIComponent(adid)}&lazy_ids=${lazy.join(',')}`] : [] } };
}

function lazyOffers(p) {
    const asked = new Set((p.lazy_ids || '').split(','));
    const confirmed = (seed.annecy_offers || []).filter(o => o.lazy && o.available && asked.has(lazyId(p.advertiser_id || '', o)));
    return { data: { lazy_offers: confirmed.map(o => ({ lazy_id: lazyId(p.advertiser_id || '', o),
        tracking_url: { search: '{click_id}', replace: crypto.randomBytes(8).toString('hex') } })) } };
}

// ---------------------------------------------------------------------------------------------
// Web pages shown in the app's WebViews

function page(title, body) {
    return `<!DOCTYPE html><html lang="de"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${escapeHtml(title)}</title><style>body{font-family:sans-serif;margin:12px;color:#333}img{max-width:100%}
.btn{display:inline-block;padding:8px 14px;background:#e4572e;color:#fff;border-radius:4px;text-decoration:none;margin:4px 0}
.code{font-size:1.4em;font-weight:bold;border:2px dashed #999;padding:6px}li{margin:8px 0}</style></head>
<body><h1>${escapeHtml(title)}</h1>${body}</body></html>`;
}

function prizeLinks() {
    return '<ul>' + prizes.map(x => `<li><img src="${image(COUPONS, x.image)}" width="80" alt=""> ${escapeHtml(x.title)} – ${x.credits} Credits
 ${x.stock > 0 ? `<a class="btn" href="opbunny://campaign.recommendation/${x.id}/${x.credits}/${encodeURIComponent(x.title)}">Einlösen</a>` : '(vergriffen)'}</li>`).join('') + '</ul>';
}

const FAQ = [
    ['Was sind Credits?', 'Credits sammelst du für den täglichen Login, für Kommentare und für Likes. Du kannst sie gegen Prämien eintauschen.'],
    ['Wie löse ich Credits ein?', `Öffne in deinem Profil „Credits einlösen“ oder die <a href="${COUPONS}/app/prizes/">Prämienseite</a> und wähle eine Prämie.`],
    ['Muss ich mich anmelden?', 'Deals und Gutscheine siehst du ohne Konto. Zum Kommentieren und Chatten reicht ein Gastname, für Likes und Credits brauchst du ein Konto.'],
    ['Wie funktionieren Push-Nachrichten?', 'In den Einstellungen wählst du Kategorien, Suchbegriffe und eine Nachtruhe. Wir benachrichtigen dich nur dazu.'],
    ['Ich habe mein Passwort vergessen.', 'Nutze „Passwort vergessen“ im Login. Du bekommst eine E-Mail mit einem Link zum Zurücksetzen.'],
];

function pages(site, parts, p, req) {
    const [kind, id] = parts[0] === 'app' ? parts.slice(1) : parts;
    const find = (list, x) => list.find(e => String(e.id) === x) || fail(404, 'Seite nicht gefunden');
    if (!kind) {   // start page of each portal: what the app lists, as links
        const links = (list, base, k) => '<ul>' + list.map(e => `<li><a href="${base}/${k}/${e.id}/">${escapeHtml(e.title)}</a></li>`).join('') + '</ul>';
        return site === 'deals' ? page('Dealbunny Deals', links(deals, DEALS, 'deal') + `<p><a href="${DEALS}/app/faq/">Hilfe / FAQ</a></p>`)
            : page('Dealbunny Gutscheine', links(coupons, COUPONS, 'coupon') + links(promotions, COUPONS, 'promotion')
                + `<p><a href="${COUPONS}/app/prizes/">Credits einlösen</a></p>`);
    }
    if (site === 'deals' && kind === 'faq') {
        return page('Hilfe / FAQ', FAQ.map(([q, a]) => `<h3>${escapeHtml(q)}</h3><p>${a}</p>`).join('')
            + '<p>Noch Fragen? <a href="mailto:support@contact.example">Schreib uns</a>.</p>');
    }
    if (site === 'deals' && kind === 'deal') {
        const d = find(deals, id);
        return page(d.title, `<img src="${image(DEALS, d.image)}" alt=""><p>bei ${escapeHtml(d.shop)}${d.highlight ? ` · <b>${escapeHtml(d.highlight)}</b>` : ''}</p>
${d.content}<p><a class="btn" href="${DEALS}/app/clickout/deal/${d.id}/">Zum Angebot</a>
<a href="https://www.facebook.com/plugins/like.php?plugin.optin=1">Gefällt mir</a></p><p>${d.likes.size} Likes · ${comments.filter(c => c.post_id === d.id).length} Kommentare</p>`);
    }
    if (site === 'coupons' && kind === 'coupon') {
        const c = find(coupons, id);
        return page(c.title, `<img src="${image(COUPONS, c.image)}" alt=""><p><b>${escapeHtml(c.value)}</b> ${escapeHtml(c.value_highlight)}</p>
${c.content}<p>Gutscheincode: <span class="code">${escapeHtml(c.code)}</span></p><p><a class="btn" href="${COUPONS}/app/clickout/coupon/${c.id}/">Zum Shop ${escapeHtml(c.shop)}</a></p>`);
    }
    if (site === 'coupons' && kind === 'promotion') {
        const x = find(promotions, id);
        return page(x.title, `<img src="${image(COUPONS, x.image)}" alt=""><p><b>${escapeHtml(x.subtitle)}</b></p>${x.content}
${x.credits ? `<p>Du erhältst ${x.credits} Credits für deine Teilnahme.</p>` : ''}
${x.force_recommendation ? '<p><a class="btn" href="opbunny://campaign.recommendation">Aktion teilen</a></p>' : ''}
${x.show_prizes ? `<h2>Prämien</h2>${prizeLinks()}` : ''}`);
    }
    if (site === 'coupons' && kind === 'prizes') {
        return page('Credits einlösen', `<p>Wähle eine Prämie. Die Credits werden von deinem Konto abgebucht.</p>${prizeLinks()}`);
    }
    if (kind === 'clickout') {   // stands in for the shop the app opens in the browser
        const [what, itemId] = [id, parts[3]];
        const list = { deal: site === 'deals' && deals, coupon: site === 'coupons' && coupons, promotion: site === 'coupons' && promotions }[what];
        const item = find(list || [], itemId);
        item.clicks = (item.clicks || 0) + 1;
        if (what === 'promotion') {
            const user = users.find(u => String(u.id) === p.user_id);
            if (user && (!user.participated.has(item.id) || item.repeatable)) {
                if (!user.participated.has(item.id) && item.credits) addCredits(user, 'campaign_cpc', item.credits, item.title, item.id);
                user.participated.add(item.id);
            }
        }
        return page(item.shop || item.title, `<p>Weiter zu ${escapeHtml(item.shop || item.title)}: ${escapeHtml(item.title)}</p>`);
    }
    if (site === 'coupons' && kind === 'resetpass') {
        const user = resetKeys.get(p.key) || fail(404, 'Der Link ist ungültig oder abgelaufen.');
        if (req.method === 'POST') {
            if ((p.password || '').length < 6) return page('Neues Passwort', '<p>Das Passwort muss mindestens 6 Zeichen lang sein.</p>');
            user.pass = hashPassword(p.password);
            resetKeys.delete(p.key);
            return page('Neues Passwort', '<p>Dein Passwort wurde geändert. Du kannst dich jetzt in der App anmelden.</p>');
        }
        return page('Neues Passwort', `<form method="post"><input type="hidden" name="key" value="${escapeHtml(p.key)}">
<p>Neues Passwort für ${escapeHtml(user.login)}: <input type="password" name="password"></p><button class="btn">Speichern</button></form>`);
    }
    fail(404, 'Seite nicht gefunden');
}

// ---------------------------------------------------------------------------------------------
// Routing

function sendJson(res, status, obj) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify(obj));
}

function sendFile(res, type, data) {
    res.writeHead(200, { 'Content-Type': type, 'Content-Length': data.length, 'Cache-Control': 'max-age=3600' });
    res.end(data);
}

function sendImage(res, name) {
    const file = path.join(imageDir, path.basename(name));
    if (!name.endsWith('.png') || !fs.existsSync(file)) fail(404, 'Bild nicht gefunden');
    sendFile(res, 'image/png', fs.readFileSync(file));
}

async function dispatch(req, res) {
    const url = new URL(req.url, 'http://localhost');
    const site = siteOf(req.headers.host || '');
    const { params: p, files } = await readParams(req, url);
    const route = url.pathname.replace(/\/+$/, '') || '/';
    const parts = route.split('/').filter(Boolean);
    const json = obj => sendJson(res, 200, obj);

    if (parts[0] === 'images' && parts.length === 2) return sendImage(res, parts[1]);
    switch (site) {
    case 'deals':
        switch (route) {
        case '/json-api/posts': return json(listDeals(p));
        case '/json-api/comments': return json(listComments(p));
        case '/json-api/write/comment': return json(writeComment(p, req));
        case '/json-api/write/settings':
            return json({ success: true, results: { date: categoriesDate, categories: categories.map(categoryJson) } });
        case '/json-api/removedevicetoken': return json({ success: true, removed: legacyTokens.delete(p.deviceToken) });
        case '/wp-admin/admin-ajax.php': return json(like(p));
        case '/html-api/chat-messages': return sendJson(res, 200, chatHistory());
        case '/messages/create': return json(chatCreate(p, req));
        case '/messages/blockUser': return json(chatModerate(p, true));
        case '/messages/block': return json(chatModerate(p, false));
        }
        break;
    case 'coupons':
        switch (route) {
        case '/json-api/coupons': {
            const list = coupons.filter(c => !p.postbucket_name || c.buckets.includes(p.postbucket_name))
                .filter(c => matches(p.search, c.title, c.content, c.shop, c.value)).sort((a, b) => b.date - a.date);
            const pg = paginate(list, p.page);
            return json({ success: true, results: { post_count: pg.post_count, last_page: pg.last_page, coupons: pg.items.map(couponJson),
                postbuckets: [{ postbucket_name: 'coupons_bucket', blog_name: 'Dealbunny Gutscheine',
                    posts_positions: Object.fromEntries(list.map((c, i) => [c.id, i + 1])) }] } });
        }
        case '/json-api/posts':
            if (p.post_type !== 'op_campaign') fail(400, 'Unbekannter post_type');
            return json(listPromotions(p));
        case '/json-api/write/user': {
            const action = userActions[p.do] || fail(400, 'Unbekannte Aktion');
            return json(action(p, files));
        }
        case '/json-api/credit': return json(credit(p));
        }
        if (parts[0] === 'uploads' && parts[1] === 'avatars' && avatars.has(parts[2])) {
            const a = avatars.get(parts[2]);
            return sendFile(res, a.type, a.data);
        }
        break;
    case 'push':
        if (route === '/api') return json((pushActions[p.action] || fail(400, 'Unbekannte action'))(p));
        break;
    case 'short':
        if (route === '/add') return json(shorten(p));
        if (parts.length === 1 && shortLinks.has(parts[0])) {
            const link = shortLinks.get(parts[0]);
            link.hits++;
            res.writeHead(301, { Location: link.url, 'Content-Type': 'text/plain' });
            return res.end(link.url);
        }
        break;
    case 'track':
        if (route === '/api') return json(track(p, req));
        if (route === '/api/sessions')  // the sessions of one hashed advertising id, as a report would list them
            return json({ success: true, sessions: trackSessions.filter(x => x.advertising_identifier === p.advertising_identifier) });
        break;
    case 'ip':
        if (route === '/') return json({ ip: clientIp(req) });
        break;
    case 'annecy':
        if (route === '/offers') return json(offers(p));
        if (route === '/lazy') return json(lazyOffers(p));
        break;
    case 'shops':   // deprecated shop logos
        if (parts[0] === 'wp-content') return sendImage(res, 'grey-diamond.png');
        break;
    }
    if ((site === 'deals' || site === 'coupons') && req.method !== 'POST' || route.includes('/app/')) {
        const html = pages(site, parts, p, req);
        res.writeHead(200, { 'Content-Type': 'text/html; charset=UTF-8' });
        return res.end(html);
    }
    fail(404, 'Nicht gefunden');
}

function handler(req, res) {
    dispatch(req, res).catch(e => {
        const status = e instanceof HttpError ? e.status : 500;
        if (status === 500) console.error(e);
        if (!res.headersSent) sendJson(res, status, { success: false, error: e.message });
        else res.end();
    }).finally(() => console.log(`${req.method} ${req.socket.encrypted ? 'https' : 'http'}://${req.headers.host}${req.url} -> ${res.statusCode}`));
}

const tls = { pfx: fs.readFileSync(path.join(__dirname, 'tls', 'server.p12')), passphrase: 'changeit' };
const chatServer = https.createServer(tls, handler);
const io = require('socket.io')(chatServer, { serveClient: false });
io.on('connection', socket => console.log(`socket.io: ${socket.id} connected`));

http.createServer(handler).listen(80, () => console.log('HTTP on port 80'));
chatServer.listen(3000, () => console.log('HTTPS and socket.io on port 3000'));
https.createServer(tls, handler).listen(443, () => console.log('HTTPS on port 443'));
console.log(`seeded from ${seedFile}: ${deals.length} deals, ${coupons.length} coupons, ${promotions.length} promotions, ${prizes.length} prizes, ${users.length} users`);
