-- mod_lua handler for PROPFIND on a user's root /remote.php/dav/files/<user>: Apache's mod_dav_fs
-- has no quota properties, so this answers like Nextcloud does, with quota-available-bytes and
-- quota-used-bytes (a 10 GiB quota) on the root, plus the root's entries when Depth is not 0.
-- A HEAD on the root gets 200, as Nextcloud answers it (declined, it got 404).
local QUOTA = 10 * 1024 * 1024 * 1024

local function used(r, dir)
	local n = 0
	for _, name in ipairs(r:get_direntries(dir) or {}) do
		if name ~= "." and name ~= ".." then
			local st = r:stat(dir .. "/" .. name)
			if st and st.filetype == 2 then n = n + used(r, dir .. "/" .. name) elseif st then n = n + st.size end
		end
	end
	return n
end

function handle(r)
	if r.method == "HEAD" then return apache2.OK end
	if r.method ~= "PROPFIND" then return apache2.DECLINED end
	r:requestbody()
	local dir = r.filename:gsub("/$", "")
	local base = r.uri:gsub("/$", "") .. "/"
	local u = used(r, dir)
	local out = { '<?xml version="1.0" encoding="utf-8"?>\n<d:multistatus xmlns:d="DAV:">\n',
		string.format('<d:response><d:href>%s</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>'
			.. '<d:quota-available-bytes>%d</d:quota-available-bytes><d:quota-used-bytes>%d</d:quota-used-bytes>'
			.. '</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n', base, QUOTA - u, u) }
	if r.headers_in["Depth"] ~= "0" then
		for _, name in ipairs(r:get_direntries(dir) or {}) do
			local st = name ~= "." and name ~= ".." and r:stat(dir .. "/" .. name)
			if st then
				local dirent = st.filetype == 2
				table.insert(out, string.format('<d:response><d:href>%s%s%s</d:href><d:propstat><d:prop>%s</d:prop>'
					.. '<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n', base, r:escape(name), dirent and "/" or "",
					dirent and "<d:resourcetype><d:collection/></d:resourcetype>"
						or string.format("<d:resourcetype/><d:getcontentlength>%d</d:getcontentlength>", st.size)))
			end
		end
	end
	table.insert(out, "</d:multistatus>\n")
	r.status = 207
	r.content_type = 'application/xml; charset="utf-8"'
	r:puts(table.concat(out))
	return apache2.OK
end
